/*
 * Keeps two persisted views of discovered LSTs: the newest artifact time per source repository
 * URL, and one build record per repository input. recordArtifact first advances the source URL's
 * latest time, then merges the artifact into that repository's build. A build with the same sha
 * gains the artifact, a strictly newer build with a different sha replaces it, and an older one is
 * ignored. getLatestLstTime falls back to the configured sync start when a source has never been
 * recorded.
 */
package io.moderne.dx.artifacts.storage;

import io.moderne.RepositoryInput;
import io.moderne.dx.artifacts.RepoArtifact;
import io.moderne.dx.artifacts.TypedRepositoryBuilder;
import io.moderne.dx.config.DxConfiguration;

import java.net.URI;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.Collection;

import lombok.extern.slf4j.Slf4j;

import org.openrewrite.internal.lang.Nullable;
import org.springframework.stereotype.Component;

@Component
@Slf4j
public class LstMetadataRepository {
    private final Instant syncSince;
    private final KeyValueStore<URI, Instant> latestLstStore;
    private final KeyValueStore<RepositoryInput, RepositoryBuild> repositoryBuildStore;
    private final TypedRepositoryBuilder repositoryBuilder;

    LstMetadataRepository(DxConfiguration dxConfiguration,
                          KeyValueStore<URI, Instant> latestLstStore,
                          KeyValueStore<RepositoryInput, RepositoryBuild> repositoryBuildStore,
                          TypedRepositoryBuilder repositoryBuilder) {
        // The configured sync date is taken at the start of that day in UTC.
        this.syncSince = dxConfiguration.getArtifactSyncSince().atStartOfDay(ZoneOffset.UTC).toInstant();
        this.latestLstStore = latestLstStore;
        this.repositoryBuildStore = repositoryBuildStore;
        this.repositoryBuilder = repositoryBuilder;
    }

    public ZonedDateTime getLatestLstTime(URI repositoryUrl) {
        // Returns the stored instant, or the sync start for an unseen URL, expressed in UTC.
        return latestLstStore.getOrDefault(repositoryUrl, syncSince).atZone(ZoneOffset.UTC);
    }

    public void recordArtifact(RepoArtifact repoArtifact) {
        // Update latest LST time for the source repository this artifact came from
        this.latestLstStore.compute(repoArtifact.astArtifact().artifactRepositoryUrl(), (uri, instant) -> {
            Instant artifactTime = Instant.ofEpochMilli(repoArtifact.astArtifact().modifiedMillis());
            if (instant == null) {
                return artifactTime;
            }
            return artifactTime.isAfter(instant) ? artifactTime : instant;
        });

        // Update RepositoryBuild with this AST artifact
        RepositoryBuild existingRepositoryBuild = this.repositoryBuildStore.get(repoArtifact.repository());
        if (existingRepositoryBuild != null) {
            // Same sha means another artifact of the same build: it is added to the set and the
            // existing modified time is kept.
            if (existingRepositoryBuild.sha().equals(repoArtifact.sha())) {
                log.trace("Found another LST for repo {}@{}",
                        repoArtifact.repository().getPath(),
                        repoArtifact.repository().getBranch());
                this.repositoryBuildStore.put(
                        repoArtifact.repository(),
                        existingRepositoryBuild.withAstArtifact(repoArtifact.astArtifact()));
            } else if (existingRepositoryBuild.modifiedMillis() < repoArtifact.astArtifact().modifiedMillis()) {
                // Reached only for a different sha with a strictly newer time; the new build
                // replaces the old one and drops its earlier artifacts.
                log.trace("Updating LST for repo {}@{}",
                        repoArtifact.repository().getPath(),
                        repoArtifact.repository().getBranch());
                this.repositoryBuildStore.put(
                        repoArtifact.repository(),
                        RepositoryBuild.fromRepoArtifact(repoArtifact));
            } else {
                // A different sha with an equal or older time leaves the stored build untouched.
                log.trace("Skip older LST for repo {}@{}",
                        repoArtifact.repository().getPath(),
                        repoArtifact.repository().getBranch());
            }
        } else {
            log.trace("New LST for repo {}@{}",
                    repoArtifact.repository().getPath(),
                    repoArtifact.repository().getBranch());
            this.repositoryBuildStore.put(
                    repoArtifact.repository(),
                    RepositoryBuild.fromRepoArtifact(repoArtifact));
        }
    }

    public Collection<RepositoryBuild> listBuilds() {
        // Decodes every stored build into a new list.
        return this.repositoryBuildStore.values().toList();
    }

    @Nullable
    public RepositoryBuild findBuild(RepositoryInput repositoryInput) {
        return this.repositoryBuildStore.get(repositoryInput);
    }
}
