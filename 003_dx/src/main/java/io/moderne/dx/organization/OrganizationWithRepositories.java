package io.moderne.dx.organization;

import io.moderne.dx.types.CommitOption;
import io.moderne.dx.types.Repository;

import java.util.Collection;
import java.util.List;

import org.openrewrite.internal.lang.Nullable;

public record OrganizationWithRepositories(String id, String name, @Nullable List<CommitOption> commitOptions,
                                           @Nullable String parentId, Collection<Repository> repositories) {
}
