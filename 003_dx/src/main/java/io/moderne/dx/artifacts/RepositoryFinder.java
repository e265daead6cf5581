package io.moderne.dx.artifacts;

import io.moderne.RepositoryInput;
import io.moderne.dx.artifacts.storage.RepositoryBuild2;

import java.util.Collection;

import org.openrewrite.internal.lang.Nullable;

public interface RepositoryFinder {
    Collection<RepositoryBuild2> findAllDescribedRepositories();

    @Nullable
    RepositoryBuild2 findDescribedRepository(RepositoryInput repository);
}
