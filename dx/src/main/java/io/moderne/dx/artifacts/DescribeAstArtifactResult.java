package io.moderne.dx.artifacts;

import io.moderne.RepositoryInput;

import org.openrewrite.internal.lang.Nullable;

/**
 * Various information for an AST Artifact.
 *
 * @param cloneUrl The clone URL of the repository as configured for SCM access.
 */
public record DescribeAstArtifactResult(RepositoryInput repositoryInput,
                                        @Nullable String cloneUrl,
                                        String changeset,
                                        String buildId,
                                        Long weight,
                                        String buildPluginName,
                                        String buildPluginVersion) {
}
