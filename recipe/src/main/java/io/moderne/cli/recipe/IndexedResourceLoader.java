/*
 * Writes the recipes of an environment to a JSON index with `createIndex`, and rebuilds an
 * environment from that index with `environment`. When reading, recipe classes are resolved
 * through a caller-supplied class loader. Both directions use the same mapper setup, so the
 * field-based format written is the one read back. The rebuilt loader serves the recipes and their
 * descriptors, and returns empty results for styles, categories, contributors and examples.
 */
package io.moderne.cli.recipe;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.cfg.ConstructorDetector;
import com.fasterxml.jackson.databind.json.JsonMapper;
import com.fasterxml.jackson.databind.type.TypeFactory;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;
import com.fasterxml.jackson.module.paramnames.ParameterNamesModule;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Path;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import org.openrewrite.Contributor;
import org.openrewrite.Recipe;
import org.openrewrite.config.CategoryDescriptor;
import org.openrewrite.config.Environment;
import org.openrewrite.config.RecipeDescriptor;
import org.openrewrite.config.RecipeExample;
import org.openrewrite.config.ResourceLoader;
import org.openrewrite.internal.lang.Nullable;
import org.openrewrite.style.NamedStyles;

/**
 * Recipes of an environment written to a JSON file once, then read back through a recipe
 * class loader instead of scanning the recipe jar again.
 */
@RequiredArgsConstructor
public class IndexedResourceLoader implements ResourceLoader {
    /**
     * Returned as is by `listRecipes`, so callers share this collection.
     */
    private final Collection<Recipe> recipes;

    @JsonTypeInfo(use = JsonTypeInfo.Id.CLASS, include = JsonTypeInfo.As.EXISTING_PROPERTY, property = "@c")
    private interface RecipeTypeMixin {
    }

    /**
     * Recipes are mapped by their fields of any visibility, with getters ignored. Unknown
     * properties are skipped on read, classes with no properties are allowed on write, and the two
     * modules handle constructor parameter names and java.time values.
     */
    private static ObjectMapper mapper(ClassLoader classLoader) {
        ObjectMapper mapper = JsonMapper.builder()
                .constructorDetector(ConstructorDetector.USE_PROPERTIES_BASED)
                .addMixIn(Recipe.class, RecipeTypeMixin.class)
                .visibility(PropertyAccessor.GETTER, JsonAutoDetect.Visibility.NONE)
                .visibility(PropertyAccessor.IS_GETTER, JsonAutoDetect.Visibility.NONE)
                .visibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.ANY)
                .disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES)
                .disable(SerializationFeature.FAIL_ON_EMPTY_BEANS)
                .build()
                .registerModules(new ParameterNamesModule(), new JavaTimeModule());
        // The type factory resolves class names through the given loader, so recipe classes that
        // only that loader can see can still be created.
        mapper.setTypeFactory(TypeFactory.defaultInstance().withClassLoader(classLoader));
        return mapper;
    }

    public static void createIndex(Path index, Environment environment) {
        try {
            ObjectMapper mapper = mapper(IndexedResourceLoader.class.getClassLoader());
            // Writing through a writer for `List<Recipe>` applies Recipe's type handling to every
            // element, rather than relying on the list's erased runtime type.
            mapper.writerFor(mapper.getTypeFactory().constructCollectionType(List.class, Recipe.class))
                    .writeValue(index.toFile(), environment.listRecipes());
        } catch (IOException e) {
            // I/O failures are rethrown unchecked, so callers need no checked exception.
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Any failure, such as a missing or unreadable index or a class the loader cannot find,
     * returns null instead of throwing, so callers must handle null.
     */
    public static @Nullable Environment environment(Path index, ClassLoader classLoader) {
        try {
            ObjectMapper mapper = mapper(classLoader);
            List<Recipe> recipes = mapper.readValue(index.toFile(),
                    mapper.getTypeFactory().constructCollectionType(List.class, Recipe.class));
            return Environment.builder().load(new IndexedResourceLoader(recipes)).build();
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public Collection<Recipe> listRecipes() {
        return recipes;
    }

    @Override
    public Collection<RecipeDescriptor> listRecipeDescriptors() {
        // Descriptors are computed again from the recipes on each call.
        return recipes.stream().map(Recipe::getDescriptor).collect(Collectors.toList());
    }

    @Override
    public Collection<NamedStyles> listStyles() {
        // The index holds only recipes, so styles and the other listings below are always empty.
        return Collections.emptyList();
    }

    @Override
    public Collection<CategoryDescriptor> listCategoryDescriptors() {
        return Collections.emptyList();
    }

    @Override
    public Map<String, List<Contributor>> listContributors() {
        return Collections.emptyMap();
    }

    @Override
    public Map<String, List<RecipeExample>> listRecipeExamples() {
        return Collections.emptyMap();
    }
}
