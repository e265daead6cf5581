/*
 * Resolves which organizations a user sees and which repositories belong to each, through three
 * implementations of one interface. The first offers a single catch-all organization, the second
 * uses a structure read once at construction, and the third queries a remote organization service
 * and syncs an organization-to-repository map in the background. Hierarchies travel as a Flux of
 * organizations, each carrying its parent chain. filterById narrows a hierarchy to one
 * organization and its descendants through OrganizationTree, and findRepositories and
 * countRepositories expand a hierarchy into deduplicated repositories. The two static helpers
 * convert to and from the flat ShallowOrganization form that trees are built from.
 */
package io.moderne.dx.organization;

import io.micrometer.core.instrument.Metrics;
import io.micrometer.core.instrument.Timer;
import io.moderne.RepositoryInput;
import io.moderne.dx.artifacts.RepositoryFinder;
import io.moderne.dx.artifacts.TypedRepositoryBuilder;
import io.moderne.dx.artifacts.storage.RepositoryBuild;
import io.moderne.dx.config.DxConfiguration;
import io.moderne.dx.types.CommitOption;
import io.moderne.dx.types.Organization;
import io.moderne.dx.types.Repository;
import io.moderne.metrics.ReactorMetrics;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.openrewrite.internal.lang.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.reactive.function.client.WebClient;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;
import reactor.core.scheduler.Scheduler;
import reactor.core.scheduler.Schedulers;

/**
 * Callers usually pass the output of findAll or filterById back in as the hierarchy argument, so
 * the repository methods only see organizations already resolved for a user.
 */
public interface OrganizationService {
    Flux<Organization> findAll(String userEmail);

    Flux<Organization> filterById(String userEmail, String organizationId);

    Flux<Organization> filterById(Flux<Organization> organizationHierarchy, String organizationId);

    Flux<Repository> findRepositories(Flux<Organization> organizationHierarchy, String userEmail, int offset, int limit, Predicate<Repository> predicate);

    Mono<Integer> countRepositories(Flux<Organization> organizationHierarchy);

    Flux<CommitOption> defaultCommitOptions();

    Mono<Boolean> refreshOrganizations();

    /**
     * Recurses up the parent chain, so a node with two ancestors yields three nested
     * ShallowOrganization values. Commit options are copied as they are, including null, so
     * defaults are applied only on the way back.
     */
    private static ShallowOrganization toShallowOrganization(Organization organization) {
        return new ShallowOrganization(
                organization.getId(),
                organization.getName(),
                organization.getCommitOptions(),
                organization.getParent() == null ?
                        null :
                        toShallowOrganization(organization.getParent())
        );
    }

    /**
     * Rebuilds the chain recursively and fills null commit options per level. For example, a child
     * with null options under a parent with [Fork] comes back as child with the defaults and
     * parent with [Fork].
     */
    private static Organization toOrganization(ShallowOrganization shallowOrganization, List<CommitOption> defaultCommitOptions) {
        return Organization.newBuilder()
                .id(shallowOrganization.id())
                .name(shallowOrganization.name())
                .commitOptions(shallowOrganization.commitOptions() == null ?
                        defaultCommitOptions :
                        shallowOrganization.commitOptions())
                ._parent(shallowOrganization.parent() == null ?
                        null :
                        toOrganization(shallowOrganization.parent(), defaultCommitOptions)
                )
                .build();
    }

    /**
     * Puts every described repository under one organization and ignores the user and the
     * hierarchy passed in.
     */
    class Disconnected implements OrganizationService {
        private static final List<CommitOption> defaultCommitOptions = List.of(
                CommitOption.Direct,
                CommitOption.Branch,
                CommitOption.Fork,
                CommitOption.PullRequest,
                CommitOption.ForkAndPullRequest
        );
        /**
         * The only organization this implementation returns; it has no parent, so a tree built
         * from it has one node.
         */
        static Organization ALL_ORGANIZATION = Organization.newBuilder()
                .id("All")
                .name("All")
                .commitOptions(defaultCommitOptions)
                .build();
        private final TypedRepositoryBuilder typedRepositoryBuilder;
        private final RepositoryFinder repositoryFinder;

        @Override
        public Flux<Organization> findAll(String user) {
            return Flux.just(ALL_ORGANIZATION);
        }

        @Override
        public Flux<Organization> filterById(String userEmail, String organizationId) {
            // Only the id "All" matches; any other id, including null, gives an empty Flux because
            // equals(null) is false.
            if (ALL_ORGANIZATION.getId().equals(organizationId)) {
                return Flux.just(ALL_ORGANIZATION);
            }
            return Flux.empty();
        }

        @Override
        public Flux<Organization> filterById(Flux<Organization> organizationHierarchy, String organizationId) {
            if (ALL_ORGANIZATION.getId().equals(organizationId)) {
                return Flux.just(ALL_ORGANIZATION);
            }
            return Flux.empty();
        }

        @Override
        public Flux<Repository> findRepositories(Flux<Organization> hierarchy, String user, int offset, int limit, Predicate<Repository> filter) {
            // The predicate runs before skip and take, so offset counts matching repositories
            // only. With offset 10 and limit 5 the result is matches 11 to 15. No distinct step is
            // applied here.
            return Flux.fromIterable(repositoryFinder.findAllDescribedRepositories())
                    .map(typedRepositoryBuilder::buildRepository)
                    .filter(filter)
                    .skip(offset)
                    .take(limit);
        }

        @Override
        public Mono<Integer> countRepositories(Flux<Organization> hierarchy) {
            // The size is computed when countRepositories is called, not on subscription, and
            // ignores any predicate a caller used with findRepositories.
            return Mono.just(repositoryFinder.findAllDescribedRepositories().size());
        }

        @Override
        public Flux<CommitOption> defaultCommitOptions() {
            return Flux.defer(() -> Flux.fromIterable(defaultCommitOptions));
        }

        @Override
        public Mono<Boolean> refreshOrganizations() {
            // There is no remote state to reload, so refresh always reports success.
            return Mono.just(true);
        }

        public Disconnected(TypedRepositoryBuilder typedRepositoryBuilder, RepositoryFinder repositoryFinder) {
            this.typedRepositoryBuilder = typedRepositoryBuilder;
            this.repositoryFinder = repositoryFinder;
        }
    }

    /**
     * Serves a fixed organization structure keyed by organization id, where each entry names its
     * parent by id and lists its own repositories.
     */
    class Csv implements OrganizationService {
        private final List<CommitOption> defaultCommitOptions;
        private final Map<String, OrganizationWithRepositories> organizationMap;

        public Csv(DxConfiguration configuration, OrganizationStructureService organizationStructureService) {
            // Read only here, so later changes to the source are not seen; refreshOrganizations
            // does not reread it.
            this.organizationMap = organizationStructureService.readOrganizationStructure();
            this.defaultCommitOptions = configuration.getOrganization().getDefaultCommitOptions();
        }

        @Override
        public Flux<Organization> findAll(String userEmail) {
            // The user is ignored, so every user sees every organization. mapNotNull drops only
            // null map values, the one case where toOrganization returns null.
            return Flux
                    .fromIterable(organizationMap.values())
                    .mapNotNull(organization -> toOrganization(organization, defaultCommitOptions));
        }

        /**
         * Parents are resolved by looking up parentId in organizationMap. A parentId missing from
         * the map ends the chain with a null parent rather than failing.
         */
        private @Nullable Organization toOrganization(@Nullable OrganizationWithRepositories orgWithRepos, List<CommitOption> defaultCommitOptions) {
            if (orgWithRepos == null) {
                return null;
            }

            return Organization.newBuilder()
                    .id(orgWithRepos.id())
                    .name(orgWithRepos.name())
                    .commitOptions(orgWithRepos.commitOptions() == null ?
                            defaultCommitOptions :
                            orgWithRepos.commitOptions())
                    ._parent(
                            orgWithRepos.parentId() == null ?
                                    null :
                                    toOrganization(organizationMap.get(orgWithRepos.parentId()), defaultCommitOptions))
                    .build();
        }

        /**
         * Keeps commit options null here; defaults are filled later by the interface's static
         * toOrganization.
         */
        private @Nullable ShallowOrganization toShallowOrganization(@Nullable OrganizationWithRepositories organization) {
            if (organization == null) {
                return null;
            }

            return new ShallowOrganization(
                    organization.id(),
                    organization.name(),
                    organization.commitOptions(),
                    organization.parentId() == null ?
                            null :
                            toShallowOrganization(organizationMap.get(organization.parentId()))
            );

        }

        @Override
        public Flux<Organization> filterById(String userEmail, String organizationId) {
            // Builds the tree from the whole structure regardless of the user, then returns the
            // requested organization plus its children with defaults applied.
            return Flux.fromIterable(organizationMap.values())
                    .mapNotNull(this::toShallowOrganization)
                    .collectList()
                    .map(OrganizationTree::new)
                    .map(tree -> tree.findByIdIncludingChildren(organizationId))
                    .flatMapMany(Flux::fromIterable)
                    .map(o -> OrganizationService.toOrganization(o, defaultCommitOptions));
        }

        @Override
        public Flux<Organization> filterById(Flux<Organization> organizationHierarchy, String organizationId) {
            // Same narrowing as the other overload, but the tree is built only from the supplied
            // hierarchy.
            return organizationHierarchy
                    .map(OrganizationService::toShallowOrganization)
                    .collectList()
                    .map(OrganizationTree::new)
                    .map(tree -> tree.findByIdIncludingChildren(organizationId))
                    .flatMapMany(Flux::fromIterable)
                    .map(o -> OrganizationService.toOrganization(o, defaultCommitOptions));
        }

        @Override
        public Flux<Repository> findRepositories(Flux<Organization> hierarchy, String userEmail, int offset, int limit, Predicate<Repository> filter) {
            // Organizations absent from the map contribute nothing. distinct runs before paging,
            // so a repository listed under two organizations appears once and is counted once by
            // offset.
            return hierarchy
                    .filter(org -> organizationMap.containsKey(org.getId()))
                    .flatMap(org -> Flux.fromIterable(organizationMap.get(org.getId()).repositories()))
                    .filter(filter)
                    .distinct()
                    .skip(offset)
                    .take(limit);
        }

        @Override
        public Mono<Integer> countRepositories(Flux<Organization> hierarchy) {
            // Applies no predicate, so the count covers every distinct repository in the
            // hierarchy; the long count is narrowed to int.
            return hierarchy
                    .filter(org -> organizationMap.containsKey(org.getId()))
                    .flatMap(org -> Flux.fromIterable(organizationMap.get(org.getId()).repositories()))
                    .distinct()
                    .count()
                    .map(Long::intValue);
        }

        @Override
        public Flux<CommitOption> defaultCommitOptions() {
            return Flux.defer(() -> Flux.fromIterable(defaultCommitOptions));
        }

        @Override
        public Mono<Boolean> refreshOrganizations() {
            return Mono.just(true);
        }
    }

    /**
     * Fetches organization data from a remote service per request and keeps repository membership
     * in a map refreshed on a timer and on demand.
     */
    class Connected implements OrganizationService {
        private static final Logger log = LoggerFactory.getLogger(Connected.class);

        /**
         * Static and capped at one thread with a queue of one task, so sync work from the timer
         * and from refreshOrganizations runs one job at a time.
         */
        private static final Scheduler REPOSITORY_SYNC = Schedulers.newBoundedElastic(1, 1, "repository-sync");
        /**
         * Stays empty until the first sync completes, so repository queries return nothing before
         * then.
         */
        private final Map<String, Collection<Repository>> organizationRepositoryMap = new ConcurrentHashMap<>();
        private final TypedRepositoryBuilder typedRepositoryBuilder;
        private final RepositoryFinder repositoryFinder;
        private final DxConfiguration configuration;
        private final OrganizationServiceClient client;
        /**
         * Makes the outdated-schema warning appear once per instance instead of on every fallback
         * sync.
         */
        private final AtomicBoolean warnLogged = new AtomicBoolean();

        public Connected(DxConfiguration configuration, TypedRepositoryBuilder typedRepositoryBuilder, RepositoryFinder repositoryFinder, WebClient.Builder webClientBuilder) {
            this.typedRepositoryBuilder = typedRepositoryBuilder;
            this.configuration = configuration;
            this.repositoryFinder = repositoryFinder;
            // Raises the in-memory decode limit to 16 × 1024 × 1024 = 16,777,216 bytes so large
            // organization responses can be buffered.
            this.client = new OrganizationServiceClient(configuration, webClientBuilder
                    .codecs(configurer -> configurer
                            .defaultCodecs()
                            .maxInMemorySize(16 * 1024 * 1024))
            );

            // The first tick comes after 10 seconds, then one per configured interval. concatMap
            // keeps syncs from overlapping, and ticks arriving while one runs are dropped and
            // counted. onErrorContinue logs a failed sync and keeps the interval alive. The
            // subscription is never disposed, so it lasts for the life of the JVM, and doFinally
            // only fires if the otherwise endless stream stops.
            Flux.interval(Duration.ofSeconds(10), configuration.getOrganization().syncIntervalDuration())
                    .publishOn(REPOSITORY_SYNC)
                    .onBackpressureDrop(l -> {
                        log.trace("[Organization] {} trigger{} dropped.", l, l == 1 ? "" : "s");
                        Metrics.counter("moderne.dx.organization.sync.dropped").increment();
                    })
                    .doOnNext(l -> log.debug("[Organization] Sync started."))
                    .concatMap(l -> updateRepositoryMap()
                            .doOnSuccess(o -> log.debug("[Organization] Organization repository sync complete."))
                    )
                    .transform(ReactorMetrics.recordFluxMetrics(
                            Timer.start(),
                            Timer.builder("moderne.dx.organization.repository.sync")
                    ))
                    .onErrorContinue((e, o) -> log.debug("[Organization] Sync failed.", e))
                    .doFinally(type -> log.error("[Organization] Organization repository sync terminated unexpectedly with signal {}", type))
                    .subscribeOn(REPOSITORY_SYNC)
                    .subscribe();
        }

        /**
         * filterWhen yields empty when the service does not expose repositories, which routes to
         * the fallback. When repositories are exposed, collectList always emits a map, even an
         * empty one, so the fallback is not used. Building the fallback Mono here is cheap; its
         * work and warning only run on subscription.
         */
        private Mono<Void> updateRepositoryMap() {
            return Mono
                    .just(client)
                    .filterWhen(OrganizationServiceClient::organizationServiceExposesRepositories)
                    .flatMap(client -> client
                            .fetchAllOrganizations()
                            .collectList()
                            .publishOn(REPOSITORY_SYNC)
                            .map(organizations -> {
                                // LinkedHashMap keeps organizations in service order, and the
                                // LinkedHashSet drops duplicate repositories within one
                                // organization while keeping their order.
                                Map<String, Collection<Repository>> organizationMap = new LinkedHashMap<>();
                                for (OrganizationServiceClient.OrganizationWithRepositoryInputs organization : organizations) {
                                    Set<Repository> repositories = organization.repositories().stream()
                                                    .map(repo -> new RepositoryInput(repo.getOrigin(), repo.getPath(), repo.getBranch()))
                                                    .map(input -> {
                                                        // Each reference from the service is matched to a
                                                        // described build before being turned into a typed
                                                        // Repository.
                                                        RepositoryBuild repo = repositoryFinder.findDescribedRepository(input);
                                                        return typedRepositoryBuilder.buildRepository(input, repo);
                                                    })
                                                    .collect(Collectors.toCollection(LinkedHashSet::new));
                                    organizationMap.put(organization.id(), repositories);
                                }
                                return organizationMap;
                            })
                    )
                    // older organization service schemas do not expose repositories, so look them up per repository instead
                    .switchIfEmpty(fetchAllDescribedRepositoryOrganizations())
                    .doOnNext(organizationMap -> {
                        // replace in place, so that readers never see an emptied map
                        organizationRepositoryMap.putAll(organizationMap);
                        // Keys in both maps are overwritten, never removed. An organization
                        // dropped upstream stays visible between putAll and retainAll, then
                        // disappears.
                        organizationRepositoryMap.keySet().retainAll(organizationMap.keySet());
                    })
                    .transform(ReactorMetrics.recordMonoMetrics(
                            Timer.start(),
                            Timer.builder("moderne.dx.organization.update.repository.map")
                    ))
                    .subscribeOn(REPOSITORY_SYNC)
                    .then();
        }

        private Mono<Map<String, Collection<Repository>>> fetchAllDescribedRepositoryOrganizations() {
            // Sends described repositories in batches of 100, each delayed by 100 ms. For example,
            // 1,050 repositories become 11 batches, the last holding 50, spread over roughly 1.1
            // seconds.
            return Mono.fromCallable(repositoryFinder::findAllDescribedRepositories)
                    .doFirst(() -> {
                        if (warnLogged.compareAndSet(false, true)) {
                            log.warn("Organization service schema is outdated. Unable to expose missing repositories. Please update to the latest schema to support this feature.");
                        }
                    })
                    .flatMapMany(Flux::fromIterable)
                    .map(typedRepositoryBuilder::buildRepository)
                    .buffer(100)
                    .delayElements(Duration.ofMillis(100))
                    .flatMap(client::fetchOrganizationsBatch)
                    .collectList()
                    .map(maps -> {
                        // Inverts repository-to-organizations maps into
                        // organization-to-repositories. A repository in organizations A and B
                        // lands in both lists, and one with an empty list goes under the key
                        // "Orphaned". The lists are ArrayLists, so duplicates across batches are
                        // removed later by distinct in the query methods.
                        Map<String, Collection<Repository>> newMap = new ConcurrentHashMap<>();
                        for (Map<Repository, List<Organization>> map : maps) {
                            for (Map.Entry<Repository, List<Organization>> entry : map.entrySet()) {
                                if (entry.getValue().isEmpty()) {
                                    newMap.compute("Orphaned", (key, repos) -> {
                                        if (repos == null) {
                                            repos = new ArrayList<>();
                                        }
                                        repos.add(entry.getKey());
                                        return repos;
                                    });
                                } else {
                                    for (Organization organization : entry.getValue()) {
                                        newMap.compute(organization.getId(), (key, repos) -> {
                                            if (repos == null) {
                                                repos = new ArrayList<>();
                                            }
                                            repos.add(entry.getKey());
                                            return repos;
                                        });
                                    }
                                }
                            }

                        }
                        return newMap;
                    });
        }

        @Override
        public Flux<Organization> findAll(String userEmail) {
            // The remote service decides which organizations the user may see; the tree flattens
            // them and defaults come from the current configuration.
            return client.findOrganizationsUserHasAccessTo(userEmail)
                    .map(stub -> new OrganizationTree(stub).findAll())
                    .flatMapMany(Flux::fromIterable)
                    .map(this::toOrganization);
        }

        @Override
        public Flux<Organization> filterById(String userEmail, String organizationId) {
            // Same remote lookup as findAll, narrowed to the given id and its descendants.
            return client.findOrganizationsUserHasAccessTo(userEmail)
                    .map(stub -> new OrganizationTree(stub).findByIdIncludingChildren(organizationId))
                    .flatMapMany(Flux::fromIterable)
                    .map(this::toOrganization);
        }

        @Override
        public Flux<Organization> filterById(Flux<Organization> organizationHierarchy, String organizationId) {
            // Makes no remote call; only the supplied hierarchy is searched.
            return organizationHierarchy
                    .map(OrganizationService::toShallowOrganization)
                    .collectList()
                    .map(tree -> new OrganizationTree(tree).findByIdIncludingChildren(organizationId))
                    .flatMapMany(Flux::fromIterable)
                    .map(this::toOrganization);
        }

        @Override
        public Flux<Repository> findRepositories(Flux<Organization> hierarchy, String userEmail, int offset, int limit, Predicate<Repository> filter) {
            // Reads whatever the latest sync stored; organizations without an entry yield no
            // repositories.
            return hierarchy
                    .flatMap(organization -> Flux.fromIterable(organizationRepositoryMap.getOrDefault(organization.getId(), List.of())))
                    .filter(filter)
                    .distinct()
                    .skip(offset)
                    .take(limit);
        }

        @Override
        public Mono<Integer> countRepositories(Flux<Organization> hierarchy) {
            // Like findRepositories without the predicate or paging; it uses the same snapshot, so
            // the two agree only between syncs.
            return hierarchy
                    .flatMap(organization -> Flux.fromIterable(organizationRepositoryMap.getOrDefault(organization.getId(), List.of())))
                    .distinct()
                    .count()
                    .map(Long::intValue);
        }

        @Override
        public Mono<Boolean> refreshOrganizations() {
            // Runs on the same single-thread scheduler as the timer, so it waits behind any
            // running sync. Any error, including a failed fetch, becomes false instead of
            // propagating.
            return updateRepositoryMap()
                    .subscribeOn(REPOSITORY_SYNC)
                    .then(Mono.just(true))
                    .onErrorReturn(false);
        }

        @Override
        public Flux<CommitOption> defaultCommitOptions() {
            // Configuration is read on each subscription, so changed defaults take effect. A
            // failure while reading it yields an empty Flux.
            return Flux.defer(() -> Flux.fromIterable(configuration.getOrganization().getDefaultCommitOptions()))
                    .onErrorResume(e -> Flux.empty());
        }

        /**
         * Defaults are read from configuration on each conversion instead of being cached at
         * construction.
         */
        private Organization toOrganization(ShallowOrganization shallowOrganization) {
            return OrganizationService.toOrganization(
                    shallowOrganization,
                    configuration.getOrganization().getDefaultCommitOptions()
            );
        }
    }
}
