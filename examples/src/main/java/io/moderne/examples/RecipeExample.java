/*
 * Reads the recipes of a YAML file into descriptors through an OpenRewrite environment and
 * installs them in a recipe marketplace. It then searches the marketplace by the first word of the
 * first recipe's display name and loads that recipe by name with no options.
 */
package io.moderne.examples;

import io.moderne.cli.config.ConfigurationDirectory;
import io.moderne.cli.recipe.RecipeMarketplace;
import io.moderne.cli.recipe.RunnableRecipe;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collection;
import java.util.Map;
import java.util.Properties;

import org.openrewrite.config.Environment;
import org.openrewrite.config.RecipeDescriptor;
import org.openrewrite.config.YamlResourceLoader;

/**
 * Indexes the YAML recipe file given as the first argument, searches for its recipes and loads the first.
 */
public class RecipeExample {
    public static void main(String[] args) throws Exception {
        // The first argument is required; if it is absent, `args[0]` throws
        // ArrayIndexOutOfBoundsException.
        Path yaml = Paths.get(args[0]).toAbsolutePath();
        // The configuration root is set to a fresh temporary directory before the marketplace is
        // created.
        ConfigurationDirectory.setRootDir(Files.createTempDirectory("recipe-example"));
        RecipeMarketplace marketplace = new RecipeMarketplace();

        Collection<RecipeDescriptor> recipes;
        // The stream stays open only while the environment is built and its descriptors are
        // listed.
        try (InputStream in = Files.newInputStream(yaml)) {
            recipes = Environment.builder().load(new YamlResourceLoader(in, yaml.toUri(), new Properties()))
                    .build().listRecipeDescriptors();
        }
        marketplace.installYaml(yaml, recipes, marketplace.recipeIndexFile);

        // A YAML file with no recipes makes `next()` throw NoSuchElementException.
        RecipeDescriptor first = recipes.iterator().next();
        // For example, the display name "Find deprecated uses" gives the query "Find".
        String query = first.getDisplayName().split(" ")[0];
        System.out.println("Search for \"" + query + "\":");
        marketplace.findRecipes(query, 10).forEach(r -> System.out.println("  " + r.getName() + ": " + r.getDisplayName()));

        // An empty map loads the recipe without setting any options.
        RunnableRecipe loaded = marketplace.load(first.getName(), Map.of());
        System.out.println("Loaded " + loaded.getRecipe().getName() + " with " + loaded.getRecipe().getRecipeList().size() + " recipe(s) in its list");
    }
}
