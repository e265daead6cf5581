/*
 * Immutable build record for one repository, holding the build's identity fields, a modified time
 * and the set of its AST artifacts.
 */
package io.moderne.dx.artifacts.storage;

import io.moderne.RepositoryInput;
import io.moderne.dx.artifacts.AstArtifact;
import io.moderne.dx.artifacts.RepoArtifact;

import java.util.HashSet;
import java.util.Set;

/**
 * A collection of data regarding the build artifacts produced from building a single repository.
 */
public record RepositoryBuild(
        RepositoryInput repository,
        String commitHash,
        String sha,
        Long size,
        String type,
        String name,
        long modifiedMillis,
        Set<AstArtifact> artifacts) {
    /**
     * Starts a build from a single artifact, using that artifact's modified time as the build
     * time.
     */
    public static RepositoryBuild fromRepoArtifact(RepoArtifact repoArtifact) {
        Set<AstArtifact> artifacts = new HashSet<>();
        artifacts.add(repoArtifact.astArtifact());
        return new RepositoryBuild(
                repoArtifact.repository(),
                repoArtifact.commitHash(),
                repoArtifact.sha(),
                repoArtifact.size(),
                repoArtifact.type(),
                repoArtifact.name(),
                repoArtifact.astArtifact().modifiedMillis(),
                artifacts);
    }

    /**
     * Copies the set so the receiver stays unchanged; adding an artifact already present leaves
     * the set the same size, and the original modified time is kept.
     */
    public RepositoryBuild withAstArtifact(AstArtifact astArtifact) {
        Set<AstArtifact> newArtifacts = new HashSet<>(artifacts);
        newArtifacts.add(astArtifact);
        return new RepositoryBuild(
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
