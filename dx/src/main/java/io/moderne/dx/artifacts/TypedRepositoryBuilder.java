/*
 * Converts a plain repository entry, optionally with its recorded build, into the typed repository
 * model for its SCM host. The type comes first from configured SCM entries whose URL prefixes the
 * origin, and otherwise from the origin itself. The switch then fills the matching builder with
 * branch, path and origin, plus the build's commit hash and ingestion time when a build is given.
 */
package io.moderne.dx.artifacts;

import io.moderne.RepositoryInput;
import io.moderne.dx.artifacts.storage.RepositoryBuild;
import io.moderne.dx.config.DxConfiguration;
import io.moderne.dx.config.ScmConfiguration;
import io.moderne.dx.types.BitbucketCloudRepository;
import io.moderne.dx.types.BitbucketRepository;
import io.moderne.dx.types.GitHubRepository;
import io.moderne.dx.types.GitLabRepository;
import io.moderne.dx.types.Repository;

import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.Map;

import org.openrewrite.internal.lang.Nullable;
import org.springframework.stereotype.Component;

/**
 * Transforms simple repository entries into typed repositories.
 */
@Component
public class TypedRepositoryBuilder {

    /**
     * These keywords are searched as substrings of the lower-cased origin, and stash maps to
     * BITBUCKET. Map.of has no defined iteration order, so an origin containing two keywords may
     * match either.
     */
    private static final Map<String, ScmConfiguration.Type> scmTypesByKeyword = Map.of(
            "bitbucket", ScmConfiguration.Type.BITBUCKET,
            "github", ScmConfiguration.Type.GITHUB,
            "gitlab", ScmConfiguration.Type.GITLAB,
            "stash", ScmConfiguration.Type.BITBUCKET
    );

    private final DxConfiguration dxConfiguration;

    /**
     * Uses the build's own repository as the input, so the result carries that build's commit hash
     * and ingestion time.
     */
    public Repository buildRepository(RepositoryBuild repositoryBuild) {
        return buildRepository(repositoryBuild.repository(), repositoryBuild);
    }

    public Repository buildRepository(RepositoryInput inputRepository, @Nullable RepositoryBuild repositoryBuild) {
        // With no build, changeset and ingested stay null on the result.
        String commitHash = null;
        OffsetDateTime ingested = null;
        if (repositoryBuild != null) {
            commitHash = repositoryBuild.commitHash();
            // modifiedMillis is read as epoch milliseconds and expressed at UTC.
            ingested = Instant.ofEpochMilli(repositoryBuild.modifiedMillis()).atOffset(ZoneOffset.UTC);
        }

        ScmConfiguration.Type type;
        // The first configured entry in list order whose URL is a string prefix of the origin
        // wins. With no configuration, or no match, the type comes from the origin alone, which
        // throws for an unknown host.
        if (dxConfiguration.getScm() == null) {
            type = typeFromOrigin(inputRepository.getOrigin());
        } else {
            type = dxConfiguration.getScm().stream()
                    .filter(scmConfiguration -> inputRepository.getOrigin().startsWith(scmConfiguration.getUrl()))
                    .map(ScmConfiguration::getType)
                    .findFirst()
                    .orElseGet(() -> typeFromOrigin(inputRepository.getOrigin()));
        }

        // The switch expression has no default and covers all four types, so a new enum constant
        // needs a case here.
        return switch (type) {
            case GITHUB -> newGitHubRepository(inputRepository, commitHash, ingested);
            case GITLAB -> newGitLabRepository(inputRepository, commitHash, ingested);
            case BITBUCKET -> newBitbucketRepository(inputRepository, commitHash, ingested);
            case BITBUCKET_CLOUD -> newBitbucketCloudRepository(inputRepository, commitHash, ingested);
        };
    }

    /**
     * Matching ignores case; exact public hosts are checked before keywords. Example: "GitHub.com"
     * gives GITHUB, "bitbucket.org" gives BITBUCKET_CLOUD, and "bitbucket.example.com" or
     * "stash.example.com" gives BITBUCKET. An origin with no keyword throws
     * IllegalArgumentException.
     */
    public ScmConfiguration.Type typeFromOrigin(String origin) {
        String normalizedOrigin = origin.toLowerCase();
        return switch (normalizedOrigin) {
            case "github.com" -> ScmConfiguration.Type.GITHUB;
            case "bitbucket.org" -> ScmConfiguration.Type.BITBUCKET_CLOUD;
            case "gitlab.com" -> ScmConfiguration.Type.GITLAB;
            default ->
                    scmTypesByKeyword.entrySet().stream()
                            .filter(e -> normalizedOrigin.contains(e.getKey()))
                            .findFirst()
                            .map(Map.Entry::getValue)
                            .orElseThrow(() -> new IllegalArgumentException("Unknown SCM with origin %s. Please add it to the configuration.".formatted(origin)));
        };
    }

    /**
     * The four factory methods copy the same fields; only the target type differs.
     */
    private GitHubRepository newGitHubRepository(RepositoryInput inputRepository, @Nullable String commitHash, @Nullable OffsetDateTime ingested) {
        return GitHubRepository.newBuilder()
                .branch(inputRepository.getBranch())
                .changeset(commitHash)
                .path(inputRepository.getPath())
                .origin(inputRepository.getOrigin())
                .ingested(ingested)
                .build();
    }

    private GitLabRepository newGitLabRepository(RepositoryInput inputRepository, @Nullable String commitHash, @Nullable OffsetDateTime ingested) {
        return GitLabRepository.newBuilder()
                .branch(inputRepository.getBranch())
                .changeset(commitHash)
                .path(inputRepository.getPath())
                .origin(inputRepository.getOrigin())
                .ingested(ingested)
                .build();
    }

    private BitbucketRepository newBitbucketRepository(RepositoryInput inputRepository, @Nullable String commitHash, @Nullable OffsetDateTime ingested) {
        return BitbucketRepository.newBuilder()
                .branch(inputRepository.getBranch())
                .changeset(commitHash)
                .path(inputRepository.getPath())
                .origin(inputRepository.getOrigin())
                .ingested(ingested)
                .build();
    }

    private BitbucketCloudRepository newBitbucketCloudRepository(RepositoryInput inputRepository, @Nullable String commitHash, @Nullable OffsetDateTime ingested) {
        return BitbucketCloudRepository.newBuilder()
                .branch(inputRepository.getBranch())
                .changeset(commitHash)
                .path(inputRepository.getPath())
                .origin(inputRepository.getOrigin())
                .ingested(ingested)
                .build();
    }

    public TypedRepositoryBuilder(final DxConfiguration configuration) {
        this.dxConfiguration = configuration;
    }

}
