/*
 * Runs the shared organization stub in legacy mode and a stub artifact repository that serves two
 * LSTs, one for each repository in the organization JSON. The test waits until both builds are
 * known, refreshes organizations, then checks that each repository was placed in its organization.
 * Web should show acme/app's changeset, and ACME should count both repositories.
 */
package io.moderne.dx.organization;

import com.sun.net.httpserver.HttpServer;

import io.moderne.dx.GraphqlClient;
import io.moderne.dx.LstFixture;
import io.moderne.stubs.ArtifactRepositoryStub;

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

/**
 * An organization service without Organization.repositories: described repositories are placed
 * in their organizations by looking each up.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class LegacyOrganizationServiceTest {
    static HttpServer organizationService;
    static HttpServer artifactory;

    @DynamicPropertySource
    static void configure(DynamicPropertyRegistry registry) throws Exception {
        // Passing `true` makes the stub legacy; it also sets the configuration root directory and
        // registers the organization URL.
        organizationService = ConnectedOrganizationTest.start(registry, true);
        Path lsts = Files.createTempDirectory("dx-legacy");
        // Changeset c1 belongs to acme/app and c2 to acme/ops; the later check expects c1 under
        // web.
        LstFixture.lst(lsts.resolve("lst/app-ast.jar"), "github.com", "acme/app", "main", "c1", "b1");
        LstFixture.lst(lsts.resolve("lst/ops-ast.jar"), "gitlab.com", "acme/ops", "main", "c2", "b2");
        // Started on port 0, so the URL is built from the port the stub actually bound.
        artifactory = ArtifactRepositoryStub.start(lsts, 0);
        registry.add("moderne.dx.artifactory[0].url", () -> "http://localhost:" + artifactory.getAddress().getPort());
        registry.add("moderne.dx.artifactory[0].username", () -> "user");
        registry.add("moderne.dx.artifactory[0].password", () -> "password");
        // The filter matches names ending in "-ast.jar", which both LST files use.
        registry.add("moderne.dx.artifactory[0].astQueryFilters[0]", () -> "\"name\":{\"$match\":\"*-ast.jar\"}");
        // A one-second sync interval keeps the waits below short.
        registry.add("moderne.dx.artifactSync.intervalSeconds", () -> "1");
    }

    @AfterAll
    static void stop() {
        organizationService.stop(0);
        artifactory.stop(0);
    }

    @Autowired
    WebTestClient webTestClient;

    @Test
    void looksUpTheOrganizationsOfEachDescribedRepository() throws Exception {
        GraphqlClient graphql = new GraphqlClient(webTestClient);
        // Both builds are awaited before the refresh, because repositories are placed in
        // organizations from the builds described at that point.
        graphql.await("{ latestBuild(repositoryInput: {origin: \"gitlab.com\", path: \"acme/ops\", branch: \"main\"}) { buildId } }",
                data -> data.path("latestBuild").size() > 0);
        graphql.await("{ latestBuild(repositoryInput: {origin: \"github.com\", path: \"acme/app\", branch: \"main\"}) { buildId } }",
                data -> data.path("latestBuild").size() > 0);

        assertThat(graphql.data("mutation { refreshOrganizations }").get("refreshOrganizations").asBoolean()).isTrue();
        String pages = "{ organization(id: \"%s\") { statistics { repositories } repositoriesPages { edges { node { path ... on GitHubRepository { changeset } } } } } }";
        // Web holds only acme/app, so exactly one changeset, c1, is returned.
        assertThat(graphql.data(pages.formatted("web"), "x-moderne-authemail", "admin@acme.com").at("/organization/repositoriesPages/edges").findValuesAsText("changeset"))
                .containsExactly("c1");
        // ACME has no repositories of its own, so the count of two comes from acme/app under web
        // and acme/ops under ops.
        assertThat(graphql.data(pages.formatted("acme"), "x-moderne-authemail", "admin@acme.com").at("/organization/statistics/repositories").asInt())
                .isEqualTo(2);
    }
}
