/*
 * Immutable pair of a requested version and a deployment result.
 */
package io.moderne.dx.recipe;

import io.moderne.dx.types.RecipeDeploymentResult;

import lombok.Value;

@Value
public class CachedDeployment {
    String requestedVersion;
    RecipeDeploymentResult result;
}
