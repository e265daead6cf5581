package io.moderne.dx.artifacts.storage;

import io.moderne.RepositoryInput;
import io.moderne.dx.artifacts.AstArtifact2;
import io.moderne.dx.artifacts.RepoArtifact;

import java.util.HashSet;
import java.util.Set;

/**
 * A collection of data regarding the build artifacts produced from building a single repository.
 */
public record RepositoryBuild2(
        RepositoryInput repository,
        String commitHash,
        String sha,
        Long size,
        String type,
        String name,
        long modifiedMillis,
        Set<AstArtifact2> artifacts) {
    public static RepositoryBuild2 fromRepoArtifact(RepoArtifact repoArtifact) {
        Set<AstArtifact2> artifacts = new HashSet<>();
        artifacts.add(repoArtifact.astArtifact());
        return new RepositoryBuild2(
                repoArtifact.repository(),
                repoArtifact.commitHash(),
                repoArtifact.sha(),
                repoArtifact.size(),
                repoArtifact.type(),
                repoArtifact.name(),
                repoArtifact.astArtifact().modifiedMillis(),
                artifacts);
    }

    public RepositoryBuild2 withAstArtifact(AstArtifact2 astArtifact) {
        Set<AstArtifact2> newArtifacts = new HashSet<>(artifacts);
        newArtifacts.add(astArtifact);
        return new RepositoryBuild2(
                repository(),
                commitHash(),
                sha(),
                size(),
                type(),
                name(),
                modifiedMillis(),
                newArtifacts);
    }
}
