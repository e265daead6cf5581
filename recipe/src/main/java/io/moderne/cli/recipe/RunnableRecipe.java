/*
 * Immutable value pairing a recipe with a RecipeClassLoader; equality covers both fields.
 */
package io.moderne.cli.recipe;

import io.moderne.recipe.RecipeClassLoader;

import lombok.Value;
import org.openrewrite.Recipe;

@Value
public class RunnableRecipe {
    Recipe recipe;
    RecipeClassLoader classLoader;
}
