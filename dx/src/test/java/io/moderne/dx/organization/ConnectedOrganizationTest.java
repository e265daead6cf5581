/*
 * Starts a stub organization service that serves ORGANIZATIONS over HTTP, then queries the
 * application's GraphQL API, which is pointed at that stub through a dynamic property. Users are
 * told apart by the `x-moderne-authemail` header. The test checks which organizations each user
 * sees, the error for an organization the user may not see, and repository counts after the
 * `refreshOrganizations` mutation.
 */
package io.moderne.dx.organization;

import com.fasterxml.jackson.databind.JsonNode;
import com.sun.net.httpserver.HttpServer;

import io.moderne.cli.config.ConfigurationDirectory;
import io.moderne.dx.GraphqlClient;
import io.moderne.stubs.OrganizationServiceStub;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.test.web.reactive.server.WebTestClient;

import static org.assertj.core.api.Assertions.assertThat;

@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class ConnectedOrganizationTest {
    static final String ORGANIZATIONS = """
            {"organizations": [
              {"id": "acme", "name": "ACME", "parent": null, "commitOptions": ["Branch"], "users": ["admin@acme.com"],
               "repositories": []},
              {"id": "web", "name": "Web", "parent": "acme", "users": ["web@acme.com"],
               "repositories": [{"origin": "github.com", "path": "acme/app", "branch": "main"}]},
              {"id": "ops", "name": "Ops", "parent": "acme",
               "repositories": [{"origin": "gitlab.com", "path": "acme/ops", "branch": "main"}]}
            ]}
            """;

    static HttpServer organizationService;

    /**
     * This helper is also used by LegacyOrganizationServiceTest with `legacy` set to true. The
     * stub starts on port 0, so the URL can only be registered after `start` returns and the real
     * port is known.
     */
    static HttpServer start(DynamicPropertyRegistry registry, boolean legacy) throws Exception {
        Path root = Files.createTempDirectory("dx-connected");
        ConfigurationDirectory.setRootDir(root.resolve("dx"));
        HttpServer server = OrganizationServiceStub.start(Files.writeString(root.resolve("organizations.json"), ORGANIZATIONS), 0, legacy);
        registry.add("moderne.dx.organization.url", () -> "http://localhost:" + server.getAddress().getPort() + "/graphql");
        return server;
    }

    /**
     * Dynamic property sources run before the Spring context is built, so the stub is running
     * before the application reads its URL.
     */
    @DynamicPropertySource
    static void configure(DynamicPropertyRegistry registry) throws Exception {
        organizationService = start(registry, false);
    }

    @AfterAll
    static void stop() {
        organizationService.stop(0);
    }

    @Autowired
    WebTestClient webTestClient;

    @Test
    void usersSeeTheOrganizationsGivenToThemAndTheirRepositories() {
        GraphqlClient graphql = new GraphqlClient(webTestClient);
        String organizations = "{ organizations { id name commitOptions parent { id } } }";
        JsonNode admin = graphql.data(organizations, "x-moderne-authemail", "admin@acme.com").get("organizations");
        // "acme" appears three times because `findValuesAsText` also collects the nested
        // `parent.id` of web and ops.
        assertThat(admin.findValuesAsText("id")).containsExactlyInAnyOrder("acme", "web", "ops", "acme", "acme");
        // Names occur only at the top level, because `parent` selects just `id`.
        assertThat(admin.findValuesAsText("name")).containsExactlyInAnyOrder("ACME", "Web", "Ops");
        JsonNode web = graphql.data(organizations, "x-moderne-authemail", "web@acme.com").get("organizations");
        assertThat(web).hasSize(1);
        assertThat(web.at("/0/id").asText()).isEqualTo("web");
        // The web user is not given acme, so web is returned with no parent.
        assertThat(web.at("/0/parent/id").isMissingNode()).isTrue();
        // Web lists no `commitOptions` in the JSON, yet it reports five.
        assertThat(web.at("/0/commitOptions")).hasSize(5);
        assertThat(graphql.data(organizations, "x-moderne-authemail", "nobody@acme.com").get("organizations")).isEmpty();
        // An organization the user is not given is reported as not found, not as forbidden.
        assertThat(graphql.error("{ organization(id: \"acme\") { id } }", "x-moderne-authemail", "web@acme.com"))
                .isEqualTo("No organization found for id \"acme\".");

        assertThat(graphql.data("mutation { refreshOrganizations }").get("refreshOrganizations").asBoolean()).isTrue();
        JsonNode acme = graphql.data("{ organization(id: \"acme\") { commitOptions statistics { repositories } repositoriesPages(filter: {showMissing: true}) { edges { node { path } } } } }",
                "x-moderne-authemail", "admin@acme.com").get("organization");
        assertThat(acme.at("/commitOptions").toString()).isEqualTo("[\"Branch\"]");
        // ACME's own repository list is empty, so the count of two comes from acme/app in web and
        // acme/ops in ops.
        assertThat(acme.at("/statistics/repositories").asInt()).isEqualTo(2);
        assertThat(acme.at("/repositoriesPages/edges").findValuesAsText("path")).containsExactlyInAnyOrder("acme/app", "acme/ops");
    }
}
