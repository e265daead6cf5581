/*
 * Holds one flag, useOnlyConfigured, which as a Boolean may be null.
 */
package io.moderne.dx.config;

public record RecipeConfig(Boolean useOnlyConfigured) {
}
