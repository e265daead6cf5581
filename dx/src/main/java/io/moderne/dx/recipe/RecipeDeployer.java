/*
 * Keeps one deployment record per group and artifact in an in-memory Caffeine cache and turns
 * queued records into recipes installed in the marketplace. At startup the cache is seeded with
 * the marketplace's existing deployments as FINISHED, and deploy adds a QUEUED record that
 * replaces any earlier one for the same pair. A loop started in startLoading checks every 250ms
 * for QUEUED records and hands each to loadRecipe, which tries the recipe-source repositories one
 * by one on a one-thread scheduler. The outcome is written to the record's result, which
 * findResults reads.
 */
package io.moderne.dx.recipe;

import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;
import com.netflix.graphql.dgs.exceptions.DgsEntityNotFoundException;

import io.moderne.cli.IdGenerator;
import io.moderne.cli.recipe.InstallableRecipeJar;
import io.moderne.cli.recipe.RecipeDeployment;
import io.moderne.cli.recipe.RecipeMarketplace;
import io.moderne.cli.recipe.RecipeResolver;
import io.moderne.dx.config.ArtifactRepository;
import io.moderne.dx.config.DxConfiguration;
import io.moderne.dx.types.RecipeArtifact;
import io.moderne.dx.types.RecipeDeploymentResult;
import io.moderne.dx.types.RecipeDeploymentState;

import jakarta.annotation.PostConstruct;

import java.io.PrintWriter;
import java.time.Duration;
import java.util.Base64;
import java.util.Objects;
import java.util.UUID;
import java.util.function.Predicate;

import org.apache.commons.lang3.StringUtils;
import org.openrewrite.internal.lang.NonNull;
import org.openrewrite.internal.lang.Nullable;
import org.openrewrite.maven.MavenDownloadingException;
import org.openrewrite.maven.MavenDownloadingExceptions;
import org.openrewrite.maven.MavenSettings;
import org.openrewrite.maven.tree.GroupArtifact;
import org.openrewrite.maven.tree.GroupArtifactVersion;
import org.openrewrite.maven.tree.ResolvedGroupArtifactVersion;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;
import reactor.core.scheduler.Scheduler;
import reactor.core.scheduler.Schedulers;

@Service
public class RecipeDeployer {
    private static final Logger log = LoggerFactory.getLogger(RecipeDeployer.class);

    private final RecipeMarketplace marketplace;
    private final DxConfiguration config;

    /**
     * Keyed by group and artifact without version, so a new deploy of the same pair overwrites the
     * old record; no expiry or size limit is set, so records stay until replaced.
     */
    private final Cache<@NonNull GroupArtifact, @NonNull CachedDeployment> deploymentCache =
            Caffeine.newBuilder()
                    .recordStats()
                    .build();

    /**
     * Spring calls this once after construction. Each seeded record keeps the version originally
     * requested, and that, not the resolved version, is what loadRecipe would resolve.
     */
    @PostConstruct
    void startLoading() {
        for (RecipeDeployment deployment : marketplace.listDeployments()) {
            ResolvedGroupArtifactVersion artifact = deployment.getArtifact();
            deploymentCache.put(
                    new GroupArtifact(artifact.getGroupId(), artifact.getArtifactId()),
                    new CachedDeployment(deployment.getRequestedVersion(),
                            new RecipeDeploymentResult(deployment.getId(), RecipeDeploymentState.FINISHED, null,
                                    RecipeArtifactMapper.toRecipeArtifact(artifact))));
        }

        // Polls every 250ms for queued deployments and loads them
        Mono.just(1).repeat()
                .delayUntil(integer -> Mono.delay(Duration.ofMillis(250)))
                .flatMap(integer -> Flux.fromIterable(deploymentCache.asMap().values())
                        .map(CachedDeployment::getResult)
                        .filter(result -> result.getState() == RecipeDeploymentState.QUEUED)
                        .flatMap(result -> loadRecipe(new GroupArtifact(result.getArtifact().getGroupId(), result.getArtifact().getArtifactId()))
                                .onErrorResume(e -> {
                                    // Errors are logged and dropped per recipe so one failing load
                                    // does not end the repeating poll. A record in progress is not
                                    // picked again, because loadRecipe marks it LOADING as soon as
                                    // it is called.
                                    log.error("Error in loading recipe.", e);
                                    return Mono.empty();
                                }))).subscribe();
    }

    /**
     * Reads the cache's current values each time the Flux is subscribed; the order follows the
     * cache map and is not defined here.
     */
    public Flux<RecipeDeploymentResult> findResults(Predicate<RecipeDeploymentResult> filter) {
        return Flux.fromIterable(deploymentCache.asMap().values())
                .map(CachedDeployment::getResult)
                .filter(filter);
    }

    /**
     * Nothing is cached until the returned Mono is subscribed, since the work sits inside
     * fromCallable. When datedSnapshotVersion is given, it, not version, is what the loader
     * resolves, while the result's artifact still shows version.
     */
    public Mono<RecipeDeploymentResult> deploy(
            String groupId, String artifactId, String version, String datedSnapshotVersion) {
        return Mono.fromCallable(() -> {
            RecipeDeploymentResult result = new RecipeDeploymentResult(IdGenerator.randomId(), RecipeDeploymentState.QUEUED, null, new RecipeArtifact(groupId, artifactId, version, null, null, null));
            deploymentCache.put(
                    new GroupArtifact(groupId, artifactId),
                    new CachedDeployment(datedSnapshotVersion == null ? version : datedSnapshotVersion, result));
            return result;
        });
    }

    /**
     * One worker thread with up to 10,000 queued tasks, so recipe loads run one after another.
     */
    private static final Scheduler loadScheduler =
            Schedulers.newBoundedElastic(1, 10_000, "recipe-loading");

    /**
     * Looks up the record, sets it to LOADING at call time, and returns a Mono that installs from
     * the first repository that yields the artifact.
     */
    private Mono<RecipeArtifact> loadRecipe(GroupArtifact groupArtifact) {
        String groupId = groupArtifact.getGroupId();
        String artifactId = groupArtifact.getArtifactId();

        CachedDeployment cachedDeployment = deploymentCache.getIfPresent(groupArtifact);

        if (cachedDeployment == null) {
            return Mono.error(new DgsEntityNotFoundException("Recipe deployment not found"));
        }

        RecipeDeploymentResult result = cachedDeployment.getResult();

        result.setState(RecipeDeploymentState.LOADING);

        // Only recipe-source repositories are tried, in configured order; concatMap runs them one
        // at a time and next keeps the first artifact and cancels the rest. A null from
        // installRecipe becomes empty and moves on, while an exception ends the search at once.
        // E.g. with repositories A and B, if A returns null and B installs, B's artifact is kept.
        return Flux.fromIterable(config.artifactRepositories())
                .filter(ArtifactRepository::isRecipeSource)
                .publishOn(loadScheduler)
                .concatMap(repository ->
                        Mono.justOrEmpty(installRecipe(marketplace, groupId, artifactId, cachedDeployment.getRequestedVersion(), repository, config.isUseOnlyConfigured())))
                .next()
                .doOnNext(recipeArtifact -> {
                    result.setArtifact(recipeArtifact);
                    result.setState(RecipeDeploymentState.FINISHED);
                })
                .switchIfEmpty(Mono.error(new IllegalStateException("Recipe %s:%s not found".formatted(groupId, artifactId))))
                .doOnError(e -> {
                    // Because switchIfEmpty comes first, a recipe found in no repository also
                    // lands here.
                    result.setStateMessage(e.getMessage());
                    result.setState(RecipeDeploymentState.ERROR);
                })
                .subscribeOn(loadScheduler);
    }

    /**
     * Static synchronized, so all installs share one lock on the class. Returns the installed
     * artifact, null when the marketplace holds nothing for the pair afterwards, or throws a
     * RuntimeException on failure.
     */
    @Nullable
    static synchronized RecipeArtifact installRecipe(RecipeMarketplace marketplace, String groupId, String artifactId, String version, ArtifactRepository repository, boolean useOnlyConfiguredRepositories) {
        log.debug("[Recipe] Trying to load recipe [{}:{}] from: {}", groupId, artifactId, repository.getUri());

        var groupArtifactVersion = new GroupArtifactVersion(groupId, artifactId, version);

        // Resolver output is discarded
        try (PrintWriter out = new PrintWriter("/dev/null")) {
            // An Authorization header is sent only when the password is non-blank; e.g. username u
            // and password p encode "u:p" to "Basic dTpw".
            MavenSettings.HttpHeader header = null;
            if (StringUtils.isNotBlank(repository.getPassword())) {
                String encodedCredentials = Base64.getEncoder().encodeToString(
                        "%s:%s".formatted(repository.getUsername(), repository.getPassword()).getBytes());
                String headerValue = "Basic %s".formatted(encodedCredentials);
                header = new MavenSettings.HttpHeader("Authorization", headerValue);
            }

            // The skip-SSL setting is passed both inside the repository and as its own argument,
            // and useOnlyConfigured is passed negated. The two callbacks only log.
            InstallableRecipeJar recipeJar = RecipeResolver.resolve(
                    groupArtifactVersion,
                    new io.moderne.cli.config.ArtifactRepository(repository.getUrl(), repository.isSkipSsl(), header),
                    out,
                    repository.isSkipSsl(),
                    !useOnlyConfiguredRepositories,
                    marketplace,
                    resolved -> log.trace("[Recipe] Recipe dependency resolved: {}:{}:{}[{}]@{}",
                            resolved.getGroupId(), resolved.getArtifactId(), resolved.getVersion(),
                            resolved.getDatedSnapshotVersion(), resolved.getRepository()),
                    (resolved, errors) -> log.warn("[Recipe] Failed to resolve recipe dependency: {}:{}:{} from: \n - {}",
                            resolved.getGroupId(), resolved.getArtifactId(), resolved.getVersion(),
                            String.join("\n - ", errors))
            );
            // The installed version stays until its replacement is resolved
            marketplace.uninstall(Objects.requireNonNull(groupArtifactVersion.getGroupId()), groupArtifactVersion.getArtifactId());
            marketplace.install(recipeJar, UUID.randomUUID().toString(), marketplace.recipeIndexFile);
        } catch (Throwable e) {
            // Catches every Throwable and checks only its direct cause. For a batch of download
            // failures the first one is rethrown wrapped; otherwise the original throwable is
            // rethrown wrapped.
            if (e.getCause() instanceof MavenDownloadingExceptions mavenDownloadingExceptions) {
                log.warn("Unable to install recipe: {} - {}", groupArtifactVersion, mavenDownloadingExceptions.getExceptions().get(0).getMessage(), mavenDownloadingExceptions);
                throw new RuntimeException(mavenDownloadingExceptions.getExceptions().get(0));
            } else if (e.getCause() instanceof MavenDownloadingException mavenDownloadingException) {
                log.warn("Unable to install recipe: {} - {}", groupArtifactVersion, mavenDownloadingException.getMessage(), mavenDownloadingException);
            } else {
                log.error("[Recipe] Unable to install recipe [{}:{}] from: {}", groupId, artifactId, repository.getUri(), e);
            }
            throw new RuntimeException(e);
        }

        // Matches any installed entry with the same group and artifact regardless of version;
        // findAny picks one if several exist.
        RecipeArtifact artifact = marketplace.countByArtifact().keySet().stream()
                .filter(resolvedGroupArtifactVersion ->
                        resolvedGroupArtifactVersion.getGroupId().equals(groupId) &&
                                resolvedGroupArtifactVersion.getArtifactId().equals(artifactId))
                .map(RecipeArtifactMapper::toRecipeArtifact)
                .findAny()
                .orElse(null);

        if (artifact == null) {
            log.trace("[Recipe] Recipe [{}:{}] not found in: {}", groupId, artifactId, repository.getUrl());
        } else {
            log.debug("[Recipe] Recipe [{}:{}:{}] successfully loaded from: {}", groupId, artifactId, artifact.getVersion(), repository.getUrl());
        }
        return artifact;
    }

    public RecipeDeployer(final RecipeMarketplace marketplace, final DxConfiguration config) {
        this.marketplace = marketplace;
        this.config = config;
    }
}
