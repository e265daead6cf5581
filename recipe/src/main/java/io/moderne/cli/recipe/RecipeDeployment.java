/*
 * Immutable value naming one installed artifact: install id, requested version and resolved
 * coordinates.
 */
package io.moderne.cli.recipe;

import lombok.Value;
import org.openrewrite.maven.tree.ResolvedGroupArtifactVersion;

@Value
public class RecipeDeployment {
    String id;
    String requestedVersion;
    ResolvedGroupArtifactVersion artifact;
}
