/*
 * Resolves GraphQL queries over organizations, their repository statistics and paged repositories,
 * plus the latest LST build of one repository. The organizations and organization queries return
 * DataFetcherResult objects whose local context holds the list found by organizationService. The
 * Organization field resolvers statistics and repositoriesPages read that list back through
 * getLocalContext, filter it again to the source organization's id, and pass the cached result to
 * organizationService. That makes the field resolvers depend on one of these two queries having
 * set the local context.
 */
package io.moderne.dx;

import com.netflix.graphql.dgs.DgsComponent;
import com.netflix.graphql.dgs.DgsData;
import com.netflix.graphql.dgs.DgsMutation;
import com.netflix.graphql.dgs.DgsQuery;
import com.netflix.graphql.dgs.InputArgument;
import com.netflix.graphql.dgs.exceptions.DgsEntityNotFoundException;

import graphql.execution.DataFetcherResult;
import graphql.schema.DataFetchingEnvironment;

import io.moderne.RepositoryInput;
import io.moderne.dx.artifacts.storage.LstMetadataRepository;
import io.moderne.dx.graphql.ExtendedRelayConnection;
import io.moderne.dx.organization.OrganizationService;
import io.moderne.dx.types.AstArtifact;
import io.moderne.dx.types.BitbucketCloudRepository;
import io.moderne.dx.types.BitbucketRepository;
import io.moderne.dx.types.CommitOption;
import io.moderne.dx.types.GitHubRepository;
import io.moderne.dx.types.GitLabRepository;
import io.moderne.dx.types.Organization;
import io.moderne.dx.types.OrphanedRepository;
import io.moderne.dx.types.Repository;
import io.moderne.dx.types.RepositoryBuild;
import io.moderne.dx.types.RepositoryFilter;
import io.moderne.dx.types.Statistics;

import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.List;
import java.util.function.Predicate;

import lombok.RequiredArgsConstructor;

import org.openrewrite.internal.lang.Nullable;
import org.springframework.web.bind.annotation.RequestHeader;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

@DgsComponent
@RequiredArgsConstructor
public class RepositoryDataFetcher {

    private final OrganizationService organizationService;
    private final LstMetadataRepository lstMetadataRepository;

    @DgsQuery
    public Mono<DataFetcherResult<List<Organization>>> organizations(
            @RequestHeader(name = "x-moderne-authemail", required = false, defaultValue = "dev@null") String userEmail,
            @InputArgument @Nullable String id) {
        Flux<Organization> search;
        if (id == null) {
            search = organizationService.findAll(userEmail);
        } else {
            search = organizationService.filterById(userEmail, id);
        }
        // The full list is both the data and the local context, so child Organization fields can
        // filter it again by their own id.
        return search.collectList().map(result -> DataFetcherResult.<List<Organization>>newResult().data(result).localContext(result).build());
    }

    @DgsQuery
    public Mono<DataFetcherResult<Organization>> organization(
            @RequestHeader(name = "x-moderne-authemail", required = false, defaultValue = "dev@null") String userEmail,
            @InputArgument String id) {
        // filterById may return more than the requested organization, so the whole list is kept as
        // local context while only the organization with an equal id is returned.
        return organizationService.filterById(userEmail, id).collectList()
                .flatMap(rootParent -> {
                    //noinspection DataFlowIssue
                    Organization organization = rootParent.stream()
                            .filter(org -> org.getId().equals(id))
                            .findFirst()
                            .orElse(null);
                    // No exact id match becomes a not-found error rather than a null organization.
                    if (organization == null) {
                        return Mono.error(new DgsEntityNotFoundException("No organization found for id \"" + id + "\"."));
                    }
                    // The organization is non-null at this point, so justOrEmpty always emits it.
                    return Mono.justOrEmpty(organization).map(org ->
                            DataFetcherResult.<Organization>newResult().data(org).localContext(rootParent).build());
                });
    }

    @DgsQuery
    Flux<CommitOption> defaultCommitOptions() {
        return organizationService.defaultCommitOptions();
    }

    @DgsData(parentType = "Organization")
    public Mono<Statistics> statistics(DataFetchingEnvironment dfe) {
        Organization org = dfe.getSource();
        List<Organization> parent = dfe.getLocalContext();
        // cache makes later subscribers reuse the filtered organizations instead of repeating the
        // filtering.
        Flux<Organization> filtered = organizationService.filterById(Flux.fromIterable(parent), org.getId()).cache();
        return organizationService.countRepositories(filtered).map(Statistics::new);
    }

    @DgsData(parentType = "Organization")
    public Mono<ExtendedRelayConnection<Repository>> repositoriesPages(
            DataFetchingEnvironment dfe,
            @InputArgument RepositoryFilter filter) {
        // Repositories without an ingestion time are hidden unless showMissing is exactly TRUE, so
        // a null flag hides them too; an unrecognised repository type makes ingestedAt throw while
        // filtering.
        Predicate<Repository> predicate = repo -> filter.getShowMissing() == Boolean.TRUE || ingestedAt(repo) != null;

        Organization org = dfe.getSource();
        List<Organization> parent = dfe.getLocalContext();
        // The filtered flux is cached because both the total count and each page request below
        // subscribe to it.
        Flux<Organization> filtered = organizationService.filterById(Flux.fromIterable(parent), org.getId()).cache();
        // The connection gets the total from countRepositories and fetches each page through
        // findRepositories with the offset and limit it computes, applying the ingestion
        // predicate.
        return ExtendedRelayConnection.getConnection(
                dfe,
                organizationService.countRepositories(filtered),
                offset -> organizationService.findRepositories(filtered, org.getId(), offset.getOffset(), offset.getLimit(), predicate)
        );
    }

    /**
     * Reads the ingestion timestamp from each known repository subtype, because the shared
     * Repository type is not used to expose it.
     */
    private static @Nullable OffsetDateTime ingestedAt(Repository repo) {
        if (repo instanceof GitHubRepository) {
            return ((GitHubRepository) repo).getIngested();
        } else if (repo instanceof GitLabRepository) {
            return ((GitLabRepository) repo).getIngested();
        } else if (repo instanceof BitbucketRepository) {
            return ((BitbucketRepository) repo).getIngested();
        } else if (repo instanceof BitbucketCloudRepository) {
            return ((BitbucketCloudRepository) repo).getIngested();
        } else if (repo instanceof OrphanedRepository) {
            return ((OrphanedRepository) repo).getIngested();
        }
        // Any subtype not listed above fails here rather than being treated as not ingested.
        throw new IllegalArgumentException("Unknown repository type: " + repo.getClass().getName());
    }

    @DgsQuery
    public Mono<RepositoryBuild> latestBuild(@InputArgument RepositoryInput repositoryInput) {
        // A null build from findBuild leaves the Mono empty; otherwise epoch millis are turned
        // into UTC offsets, e.g. 0 becomes 1970-01-01T00:00Z, for the build and for each AST
        // artifact.
        return Mono.fromCallable(() -> lstMetadataRepository.findBuild(repositoryInput))
                        .map(build -> RepositoryBuild.newBuilder()
                                .buildId(build.sha())
                                .ingested(Instant.ofEpochMilli(build.modifiedMillis()).atOffset(ZoneOffset.UTC))
                                .buildPluginName(build.type())
                                .buildPluginVersion(build.name())
                                .weight(build.size())
                                .changeset(build.commitHash())
                                .asts(build.artifacts().stream()
                                        .map(a -> AstArtifact.newBuilder()
                                                .url(a.artifactRepositoryUrl().toString())
                                                .location(a.location())
                                                .timestamp(Instant.ofEpochMilli(a.modifiedMillis()).atOffset(ZoneOffset.UTC))
                                                .build())
                                        .toList())
                                .build());
    }

    /**
     * The result comes straight from organizationService.refreshOrganizations without auditing.
     */
    @DgsMutation
    public Mono<Boolean> refreshOrganizations() {
        return organizationService.refreshOrganizations();
    }
}
