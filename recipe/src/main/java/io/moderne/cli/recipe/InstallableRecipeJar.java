/*
 * Immutable value holding one resolved recipe artifact, the version that was requested for it, its
 * recipes and their class loader.
 */
package io.moderne.cli.recipe;

import io.moderne.recipe.RecipeClassLoader;

import java.util.Collection;

import lombok.Value;
import org.openrewrite.Recipe;
import org.openrewrite.maven.tree.ResolvedGroupArtifactVersion;

@Value
public class InstallableRecipeJar {
    Collection<Recipe> recipes;
    RecipeClassLoader classLoader;
    ResolvedGroupArtifactVersion recipeGav;
    String requestedVersion;
}
