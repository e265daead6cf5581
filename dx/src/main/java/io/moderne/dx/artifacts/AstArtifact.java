package io.moderne.dx.artifacts;

import java.net.URI;

/**
 * An LST artifact in an artifact repository.
 *
 * @param artifactRepositoryUrl The URL of the repository that holds it.
 * @param location              Its path in that repository.
 * @param modifiedMillis        When it was last modified.
 */
public record AstArtifact(URI artifactRepositoryUrl, String location, long modifiedMillis) {
}
