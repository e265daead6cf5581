/*
 * Finds new AST artifacts in the Artifactory-backed sources, reads the SCM metadata packaged in
 * each, and records accepted builds in the metadata store. This runs on a periodic background sync
 * started by the constructor, and on demand through listUpdates and describeArtifacts. Listing
 * streams artifacts from each AST source since the store's latest recorded time. Describing sends
 * each artifact to the source whose URI matches, then records it or rejects it. A bounded set of
 * processed artifacts, shared by the sync and by callers, lets later passes skip artifacts already
 * handled.
 */
package io.moderne.dx.artifacts;

import io.micrometer.core.instrument.Metrics;
import io.micrometer.core.instrument.Timer;
import io.moderne.RepositoryInput;
import io.moderne.dx.SslSupport;
import io.moderne.dx.artifacts.artifactory.Artifactory;
import io.moderne.dx.artifacts.storage.LstMetadataRepository;
import io.moderne.dx.artifacts.storage.RepositoryBuild;
import io.moderne.dx.config.ArtifactoryConfiguration;
import io.moderne.dx.config.DxConfiguration;
import io.moderne.metrics.ReactorMetrics;

import java.time.Duration;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;

import org.apache.commons.lang3.StringUtils;
import org.openrewrite.internal.lang.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.web.reactive.function.client.WebClient;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;
import reactor.core.scheduler.Scheduler;
import reactor.core.scheduler.Schedulers;
import reactor.util.retry.Retry;

@Service
class ArtifactIndexerImpl implements ArtifactIndexer, RepositoryFinder {
    private static final Logger log = LoggerFactory.getLogger(ArtifactIndexerImpl.class);

    /**
     * Shared by every Artifactory instance and by the list and describe pipelines: at most 20
     * threads and up to 10,000 queued tasks.
     */
    private static final Scheduler downloadScheduler = Schedulers
            .newBoundedElastic(20, 10_000, "artifact-downloader");

    private final LstMetadataRepository metadataRepository;

    private final List<ArtifactSourceRepository> artifactRepositories;

    /**
     * Synchronized because the sync thread and on-demand callers both read and add to it.
     */
    private final Set<AstArtifact> processedArtifacts;

    public ArtifactIndexerImpl(DxConfiguration dxConfiguration, LstMetadataRepository lstMetadataRepository, WebClient.Builder webClientBuilder) {
        this.metadataRepository = lstMetadataRepository;

        List<?> mavenConfigurations = dxConfiguration.getMaven() == null ?
                Collections.emptyList() : dxConfiguration.getMaven();
        List<ArtifactoryConfiguration> artifactoryConfigurations = dxConfiguration.getArtifactory() == null ?
                Collections.emptyList() : dxConfiguration.getArtifactory();
        this.artifactRepositories = new ArrayList<>(mavenConfigurations.size() + artifactoryConfigurations.size());

        for (ArtifactoryConfiguration configuration : artifactoryConfigurations) {
            // Each source gets its own clone of the builder, so SSL and codec changes stay with
            // that source. The 16 MiB limit allows larger responses to be buffered in memory.
            WebClient.Builder builder = webClientBuilder.clone()
                    .codecs(configurer -> configurer.defaultCodecs().maxInMemorySize(16 * 1024 * 1024));


            if (configuration.isSkipSsl()) {
                SslSupport.disableSslVerification(builder);
            }
            artifactRepositories.add(new Artifactory(configuration, downloadScheduler, builder));
        }


        // One thread with a queue of one runs the whole sync.
        final Scheduler scheduler = Schedulers.newBoundedElastic(1, 1, "artifact-sync");

        // The first tick comes after 10 seconds, then one comes every configured interval. Ticks
        // that arrive while a pass is still running are dropped and counted, not queued, and
        // concatMap runs passes strictly one after another. Each pass lists every update before
        // describing any, batches only for logging, and skips failing elements, so one bad
        // artifact doesn't end the sync.
        Flux.interval(Duration.ofSeconds(10), dxConfiguration.artifactSyncInterval())
                .publishOn(scheduler) // this decouples the sync from the scheduler's timer
                .onBackpressureDrop(dropped -> {
                    log.trace("[Artifact] {} trigger{} dropped.", dropped, dropped == 1 ? "" : "s");
                    Metrics.counter("moderne.dx.artifacts.sync.dropped")
                            .increment();
                })
                .doOnNext(i -> log.debug("[Artifact] Sync started."))
                .concatMap(interval ->
                        listUpdates(null)
                                .doOnNext(artifact -> log.trace("[Artifact] Listed artifact: {}", artifact))
                                .collectList()
                                .doOnNext(artifacts -> log.debug("[Artifact] Listed {} artifacts.", artifacts.size()))
                                .flatMapMany(Flux::fromIterable)
                                .transform(describeArtifacts(false))
                                .onErrorContinue((t, value) -> log.debug("[Artifact] Describe failed.", t))
                                .doOnComplete(() -> log.debug("[Artifact] Sync Completed."))
                                .buffer(10)
                                .doOnNext(l -> log.debug("[Artifact] Described batch of {} artifacts.", l.size()))
                )
                .transform(ReactorMetrics.recordFluxMetrics(Timer.start(), Timer.builder("moderne.dx.artifacts.sync")))
                .onErrorContinue((t, value) -> log.debug("[Artifact] Sync failed.", t))
                .doFinally(signalType -> log.error("[Artifact] Sync terminated unexpectedly with signal {}", signalType))
                .subscribeOn(scheduler)
                .subscribe();

        // Uses insertion order: once an add brings the size to 1001, the first-inserted artifact
        // is evicted, so the set keeps the 1000 most recently added.
        this.processedArtifacts = Collections.synchronizedSet(Collections.newSetFromMap(new LinkedHashMap<AstArtifact, Boolean>() {
            @Override
            protected boolean removeEldestEntry(Map.Entry<AstArtifact, Boolean> eldest) {
                return this.size() > 1000;
            }
        }));
    }

    @Override
    public Flux<AstArtifact> listUpdates(@Nullable ZonedDateTime modifiedSince) {
        // Only AST-source repositories are listed, in parallel on the download scheduler. A null
        // modifiedSince falls back, per repository, to the latest LST time recorded for that
        // repository's URI.
        return Flux.fromIterable(artifactRepositories)
                .filter(ArtifactSourceRepository::isAstSource)
                .publishOn(downloadScheduler)
                .flatMap(repo -> repo.listAstArtifacts(Objects.requireNonNullElseGet(modifiedSince, () -> metadataRepository.getLatestLstTime(repo.getUri()))))
                .transform(ReactorMetrics.recordFluxMetrics(Timer.start(), Timer.builder("moderne.dx.artifacts.list")))
                .doOnComplete(() -> log.debug("Listing artifact updates complete."));
    }

    @Override
    public Function<Flux<AstArtifact>, Flux<RepoArtifact>> describeArtifacts(boolean dryRun) {
        // Artifacts already in the processed set are skipped. A describe failure for a single
        // artifact is logged and that artifact is dropped, so the others continue.
        return astArtifactFlux -> astArtifactFlux
                .publishOn(downloadScheduler)
                .filter(artifact -> !processedArtifacts.contains(artifact))
                .flatMap(artifact -> findRepository(artifact).describeAst(Mono.just(artifact))
                        .map(response -> new RepoArtifact(response.repositoryInput(),
                                response.changeset(),
                                response.buildId(),
                                response.weight(),
                                response.buildPluginName(),
                                response.buildPluginVersion(),
                                artifact))
                        .onErrorResume(t -> {
                            log.trace("Warn: Unable to describe artifact: {}", artifact.location(), t);
                            return Mono.empty();
                        })
                )
                .flatMap(repoArtifact -> {
                    // Builds without a branch, or whose branch equals the changeset (detached head), are rejected.
                    String branch = repoArtifact.repository().getBranch();
                    // Example: branch "main" with commit "abc" is recorded and emitted. An empty
                    // branch, or a branch equal to the commit hash, is not emitted.
                    if (!StringUtils.isEmpty(branch) && !branch.equals(repoArtifact.commitHash())) {
                        // A dry run records nothing and leaves the processed set untouched, so a
                        // later real describe still handles these artifacts. Outside a dry run,
                        // rejected artifacts are marked processed too and aren't downloaded again
                        // while they stay in the set.
                        if (!dryRun) {
                            metadataRepository.recordArtifact(repoArtifact);
                            processedArtifacts.add(repoArtifact.astArtifact());
                        }
                        return Mono.just(repoArtifact);
                    }
                    if (!dryRun) {
                        processedArtifacts.add(repoArtifact.astArtifact());
                    }
                    log.debug("Rejected artifact {}: detached head.", repoArtifact.astArtifact().location());
                    return Mono.empty();
                })
                .doOnComplete(() -> log.debug("Describing artifacts complete."))
                .retryWhen(Retry.max(2).doBeforeRetry(signal -> log.debug("Retrying describe artifact.")))
                .onErrorResume(t -> {
                    log.debug("Failed to describe artifact.", t);
                    return Mono.empty();
                })
                .transform(ReactorMetrics.recordFluxMetrics(Timer.start(), Timer.builder("moderne.dx.artifacts.describe")))
                .subscribeOn(downloadScheduler);
    }

    /**
     * Matches the artifact's repository URL against each source's URI by equality. An unknown URL
     * throws inside the describe mapping, so it falls to the retry and the final error handling of
     * describeArtifacts.
     */
    private ArtifactSourceRepository findRepository(AstArtifact containsAstArtifact) {
        return artifactRepositories.stream()
                .filter(r -> r.getUri().equals(containsAstArtifact.artifactRepositoryUrl()))
                .findAny()
                .orElseThrow(() -> new IllegalArgumentException("unknown artifact repository: " + containsAstArtifact.artifactRepositoryUrl()));
    }

    @Override
    public Collection<RepositoryBuild> findAllDescribedRepositories() {
        return metadataRepository.listBuilds();
    }

    @Override
    @Nullable
    public RepositoryBuild findDescribedRepository(RepositoryInput repository) {
        // Null means the store has no build for this repository.
        return metadataRepository.findBuild(repository);
    }
}
