/*
 * Builds organizations from a CSV where each row names a repository followed by its organizations
 * from most specific to root. A stub artifact repository from LstFixture supplies LSTs. The test
 * checks organization order, parent chains, default commit options, repository counts and cursor
 * paging. It also checks that a repository is listed without `showMissing` only once an LST for it
 * exists.
 */
package io.moderne.dx.organization;

import com.fasterxml.jackson.databind.JsonNode;
import com.sun.net.httpserver.HttpServer;

import io.moderne.cli.config.ConfigurationDirectory;
import io.moderne.dx.GraphqlClient;
import io.moderne.dx.LstFixture;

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
class CsvOrganizationTest {
    /**
     * The directory the stub artifact repository serves; the test writes an LST into it part way
     * through.
     */
    static Path lsts;
    static HttpServer artifactory;

    @DynamicPropertySource
    static void configure(DynamicPropertyRegistry registry) throws Exception {
        Path root = Files.createTempDirectory("dx-csv");
        ConfigurationDirectory.setRootDir(root.resolve("dx"));
        // Columns org1, org2 and org3 run from leaf to root, so acme/app sits in Web under Product
        // under ACME, and acme/ops has only two levels, leaving org3 empty.
        Path csv = Files.writeString(root.resolve("repos.csv"), """
                cloneUrl,branch,origin,path,org1,org2,org3
                https://github.com/acme/app,main,github.com,acme/app,Web,Product,ACME
                https://github.com/acme/api,main,github.com,acme/api,Backend,Product,ACME
                https://gitlab.com/acme/ops,main,gitlab.com,acme/ops,Ops,ACME,
                """);
        registry.add("moderne.dx.organization.reposCsv", csv::toString);
        // Indexed property syntax binds a one-element list holding "Branch".
        registry.add("moderne.dx.organization.defaultCommitOptions[0]", () -> "Branch");
        lsts = Files.createDirectories(root.resolve("artifactory/lst"));
        artifactory = LstFixture.artifactory(root, registry);
    }

    @AfterAll
    static void stop() {
        artifactory.stop(0);
    }

    @Autowired
    WebTestClient webTestClient;

    @Test
    void organizationsFromTheCsvHierarchy() throws Exception {
        GraphqlClient graphql = new GraphqlClient(webTestClient);
        // Organizations come out in order of first appearance: Web, Product and ACME from the
        // first row, Backend from the second and Ops from the third.
        assertThat(graphql.data("{ organizations { id } }").get("organizations").findValuesAsText("id"))
                .containsExactly("Web", "Product", "ACME", "Backend", "Ops");
        assertThat(graphql.data("{ defaultCommitOptions }").get("defaultCommitOptions").toString()).isEqualTo("[\"Branch\"]");

        JsonNode web = graphql.data("{ organization(id: \"Web\") { name commitOptions parent { id parent { id parent { id } } } statistics { repositories } } }").get("organization");
        assertThat(web.at("/parent/id").asText()).isEqualTo("Product");
        assertThat(web.at("/parent/parent/id").asText()).isEqualTo("ACME");
        // ACME is in the last filled column of every row, so it has no parent.
        assertThat(web.at("/parent/parent/parent/id").isMissingNode()).isTrue();
        assertThat(web.at("/commitOptions/0").asText()).isEqualTo("Branch");
        assertThat(web.at("/statistics/repositories").asInt()).isEqualTo(1);
        // Product holds acme/app through Web and acme/api through Backend, giving 2, while Web
        // holds only acme/app.
        assertThat(graphql.data("{ organization(id: \"Product\") { statistics { repositories } } }").at("/organization/statistics/repositories").asInt()).isEqualTo(2);

        // `%s` adds extra arguments after `first: 2`, so the same query serves the first page, the
        // next page and the unfiltered listing.
        String pages = "{ organization(id: \"ACME\") { statistics { repositories } repositoriesPages(first: 2%s) { count pageInfo { hasNextPage } edges { cursor node { __typename path } } } } }";
        JsonNode acme = graphql.data(pages.formatted(", filter: {showMissing: true}")).get("organization");
        assertThat(acme.at("/statistics/repositories").asInt()).isEqualTo(3);
        assertThat(acme.at("/repositoriesPages/count").asInt()).isEqualTo(3);
        // There are 3 repositories and pages of 2, so the first page has 2 edges and reports a
        // next page.
        assertThat(acme.at("/repositoriesPages/pageInfo/hasNextPage").asBoolean()).isTrue();
        assertThat(acme.at("/repositoriesPages/edges")).hasSize(2);
        String after = acme.at("/repositoriesPages/edges/1/cursor").asText();
        // Passing the second edge's cursor as `after` returns the one remaining repository,
        // acme/ops, which is typed as a GitLab repository.
        JsonNode rest = graphql.data(pages.formatted(", after: \"" + after + "\", filter: {showMissing: true}")).at("/organization/repositoriesPages/edges");
        assertThat(rest).hasSize(1);
        assertThat(rest.at("/0/node/__typename").asText()).isEqualTo("GitLabRepository");
        // Without `showMissing`, nothing is listed while no LST exists.
        assertThat(graphql.data(pages.formatted("")).at("/organization/repositoriesPages/edges")).isEmpty();
        // Once an LST for acme/app is written, the listing is awaited rather than checked once,
        // because the LST is picked up only after the file appears.
        LstFixture.lst(lsts.resolve("github.com/acme/app/java-ast.jar"), "github.com", "acme/app", "main", "c1", "b1");
        assertThat(graphql.await(pages.formatted(""), data -> !data.at("/organization/repositoriesPages/edges").isEmpty())
                .at("/organization/repositoriesPages/edges/0/node/path").asText()).isEqualTo("acme/app");

        assertThat(graphql.error("{ organization(id: \"Nope\") { id } }")).isEqualTo("No organization found for id \"Nope\".");
    }
}
