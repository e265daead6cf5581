/*
 * Read access to builds already described and recorded; a single lookup may return null when
 * nothing matches.
 */
package io.moderne.dx.artifacts;

import io.moderne.RepositoryInput;
import io.moderne.dx.artifacts.storage.RepositoryBuild;

import java.util.Collection;

import org.openrewrite.internal.lang.Nullable;

public interface RepositoryFinder {
    Collection<RepositoryBuild> findAllDescribedRepositories();

    @Nullable
    RepositoryBuild findDescribedRepository(RepositoryInput repository);
}
