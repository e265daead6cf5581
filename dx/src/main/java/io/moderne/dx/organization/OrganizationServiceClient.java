/*
 * Sends GraphQL queries to an organization service through a WebClient fixed to the configured
 * URL, and turns the JSON data into repositories, organizations and an organization tree. Every
 * public method goes through query, which posts the query and variables and fails the Mono when
 * the reply has a non-empty errors array. The batch lookup builds one aliased query for many
 * repositories, and the user lookup links each organization to its parent, sharing one object per
 * id.
 */
package io.moderne.dx.organization;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.moderne.RepositoryInput;
import io.moderne.dx.SslSupport;
import io.moderne.dx.config.DxConfiguration;
import io.moderne.dx.types.CommitOption;
import io.moderne.dx.types.Organization;
import io.moderne.dx.types.Repository;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.openrewrite.internal.lang.Nullable;
import org.springframework.web.reactive.function.client.WebClient;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

/**
 * A GraphQL client of the organization service at {@code moderne.dx.organization.url}.
 */
public class OrganizationServiceClient {
    /**
     * Unknown JSON fields are ignored, so the service may return more fields than the records
     * declare.
     */
    private static final ObjectMapper mapper = new ObjectMapper()
            .disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);

    private final WebClient webClient;

    public record OrganizationWithRepositoryInputs(String id, List<RepositoryInput> repositories) {
    }

    private record OrganizationNode(String id, String name, @Nullable List<CommitOption> commitOptions,
                                    @Nullable OrganizationNode parent) {
    }

    public OrganizationServiceClient(DxConfiguration configuration, WebClient.Builder webClientBuilder) {
        // This must run before build, because the builder's connector is fixed when the client is
        // built.
        if (configuration.getOrganization().isSkipSsl()) {
            SslSupport.disableSslVerification(webClientBuilder);
        }
        this.webClient = webClientBuilder.baseUrl(configuration.getOrganization().getUrl().toString()).build();
    }

    public Mono<Boolean> organizationServiceExposesRepositories() {
        // Asks the schema whether the Organization type has a field named repositories; a missing
        // __type gives false, since path yields a missing node that iterates as empty.
        return query("query { __type(name: \"Organization\") { fields { name } } }", Map.of())
                .map(data -> {
                    for (JsonNode field : data.path("__type").path("fields")) {
                        if ("repositories".equals(field.path("name").asText())) {
                            return true;
                        }
                    }
                    return false;
                });
    }

    public Flux<OrganizationWithRepositoryInputs> fetchAllOrganizations() {
        // Maps the allOrganizations array to records, turning each repository entry into a
        // RepositoryInput.
        return query("query { allOrganizations { id repositories { origin path branch } } }", Map.of())
                .flatMapIterable(data -> List.of(mapper.convertValue(data.path("allOrganizations"), OrganizationWithRepositoryInputs[].class)));
    }

    public Mono<Map<Repository, List<Organization>>> fetchOrganizationsBatch(List<Repository> repositories) {
        StringBuilder parameters = new StringBuilder();
        StringBuilder fields = new StringBuilder();
        Map<String, Object> variables = new HashMap<>();
        // For each index i, declares variable $ri and alias ri, so every lookup travels in one
        // request.
        for (int i = 0; i < repositories.size(); i++) {
            Repository repository = repositories.get(i);
            // For two repositories this builds query($r0: RepositoryInput!, $r1: RepositoryInput!)
            // { r0: organizations(repository: $r0) { id name commitOptions } r1:
            // organizations(repository: $r1) { id name commitOptions } }.
            parameters.append(i == 0 ? "" : ", ").append("$r").append(i).append(": RepositoryInput!");
            // Only origin, path and branch of each repository are sent as its variable.
            fields.append(" r").append(i).append(": organizations(repository: $r").append(i).append(") { id name commitOptions }");
            variables.put("r" + i, new RepositoryInput(repository.getOrigin(), repository.getPath(), repository.getBranch()));
        }
        return query("query(" + parameters + ") {" + fields + " }", variables)
                .map(data -> {
                    Map<Repository, List<Organization>> organizations = new LinkedHashMap<>();
                    for (int i = 0; i < repositories.size(); i++) {
                        // Each alias is read back by the index that built it, and the
                        // LinkedHashMap keeps the input order.
                        organizations.put(repositories.get(i), List.of(mapper.convertValue(data.path("r" + i), Organization[].class)));
                    }
                    return organizations;
                });
    }

    public Mono<List<ShallowOrganization>> findOrganizationsUserHasAccessTo(String email) {
        return query("query($email: String!) { userOrganizations(user: {email: $email}) { id name commitOptions parent { id } } }",
                Map.of("email", email))
                .map(data -> {
                    // Indexes the returned organizations by id in reply order; a repeated id keeps
                    // its first position with the later node.
                    Map<String, OrganizationNode> nodes = new LinkedHashMap<>();
                    for (OrganizationNode node : mapper.convertValue(data.path("userOrganizations"), OrganizationNode[].class)) {
                        nodes.put(node.id(), node);
                    }
                    // linked caches built organizations by id, so a parent shared by several
                    // children becomes one object and each node is built once.
                    Map<String, ShallowOrganization> linked = new HashMap<>();
                    List<ShallowOrganization> organizations = new ArrayList<>(nodes.size());
                    for (OrganizationNode node : nodes.values()) {
                        organizations.add(link(node, nodes, linked));
                    }
                    return organizations;
                });
    }

    /**
     * Builds an organization after its parent, recursively; a parent id absent from the reply
     * becomes a null parent.
     */
    private static ShallowOrganization link(OrganizationNode node, Map<String, OrganizationNode> nodes,
                                            Map<String, ShallowOrganization> linked) {
        ShallowOrganization organization = linked.get(node.id());
        if (organization == null) {
            // The reply carries only the parent's id, so the full node is looked up among the
            // returned ones.
            OrganizationNode parent = node.parent() == null ? null : nodes.get(node.parent().id());
            organization = new ShallowOrganization(node.id(), node.name(), node.commitOptions(),
                    parent == null ? null : link(parent, nodes, linked));
            // Cached only after its parent is built, since the parent is passed at construction.
            linked.put(node.id(), organization);
        }
        return organization;
    }

    private Mono<JsonNode> query(String query, Map<String, Object> variables) {
        // Posts a JSON body with query and variables to the base URL; variables must hold no null
        // values, since Map.of rejects them.
        return webClient.post()
                .bodyValue(Map.of("query", query, "variables", variables))
                .retrieve()
                .bodyToMono(JsonNode.class)
                .flatMap(response -> {
                    // An errors field that is null or an empty array counts as success.
                    if (response.hasNonNull("errors") && !response.get("errors").isEmpty()) {
                        return Mono.error(new IllegalStateException("Organization service answered with errors: " + response.get("errors")));
                    }
                    // Returns data, or a missing node if absent, so the callers' path lookups do
                    // not throw.
                    return Mono.just(response.path("data"));
                });
    }
}
