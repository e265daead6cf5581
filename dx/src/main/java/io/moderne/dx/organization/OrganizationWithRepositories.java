package io.moderne.dx.organization;

import io.moderne.RepositoryInput;
import io.moderne.dx.types.CommitOption;
import io.moderne.dx.types.Repository;

import java.util.Collection;
import java.util.List;
import java.util.function.Function;

import org.openrewrite.internal.lang.Nullable;

/**
 * The repositories are looked up as they are read, so that they carry the build recorded at that time.
 */
public record OrganizationWithRepositories(String id, String name, @Nullable List<CommitOption> commitOptions,
                                           @Nullable String parentId, Collection<RepositoryInput> repositoryInputs,
                                           Function<RepositoryInput, Repository> lookup) {
    /**
     * Applies lookup to every input again on each call; nothing is cached between calls.
     */
    public Collection<Repository> repositories() {
        return repositoryInputs.stream().map(lookup).toList();
    }
}
