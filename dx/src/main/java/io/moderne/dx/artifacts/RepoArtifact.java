package io.moderne.dx.artifacts;

import io.moderne.RepositoryInput;

/**
 * An LST artifact described by its SCM metadata.
 *
 * @param commitHash The changeset it was built from.
 * @param sha        The id of the build that produced it.
 * @param size       The build's weight.
 * @param type       The build plugin's name.
 * @param name       The build plugin's version.
 */
public record RepoArtifact(RepositoryInput repository, String commitHash, String sha, Long size, String type,
                           String name, AstArtifact astArtifact) {
}
