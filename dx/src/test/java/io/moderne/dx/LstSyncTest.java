/*
 * End-to-end checks of LST syncing. A local artifact repository serves generated jars, the running
 * service indexes them on its one-second sync, and GraphQL queries verify builds, repositories,
 * paging and organizations. A second test drives the repository client alone against more than
 * twenty thousand files to check that listing goes across pages.
 */
package io.moderne.dx;

import com.fasterxml.jackson.databind.JsonNode;
import com.sun.net.httpserver.HttpServer;

import io.moderne.cli.config.ConfigurationDirectory;
import io.moderne.dx.artifacts.ArtifactIndexer;
import io.moderne.dx.artifacts.RepoArtifact;
import io.moderne.dx.artifacts.artifactory.Artifactory;
import io.moderne.dx.config.ArtifactoryConfiguration;
import io.moderne.stubs.ArtifactRepositoryStub;

import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Comparator;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.test.web.reactive.server.WebTestClient;
import org.springframework.web.reactive.function.client.WebClient;

import reactor.core.scheduler.Schedulers;

import static io.moderne.dx.LstFixture.lst;
import static org.assertj.core.api.Assertions.assertThat;

@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class LstSyncTest {
    static HttpServer artifactory;

    /**
     * Runs before the context starts: points the configuration root at a fresh temp folder, writes
     * the jars and registers the server's properties.
     */
    @DynamicPropertySource
    static void configure(DynamicPropertyRegistry registry) throws Exception {
        Path root = Files.createTempDirectory("dx-lst");
        ConfigurationDirectory.setRootDir(root.resolve("dx"));
        Path lsts = root.resolve("artifactory/lst");
        // Two jars with the same origin, path, branch, change and build id; the test expects one
        // build holding both as its asts.
        lst(lsts.resolve("github.com/acme/app/java-ast.jar"), "github.com", "acme/app", "main", "c1", "b1");
        lst(lsts.resolve("github.com/acme/app/kotlin-ast.jar"), "github.com", "acme/app", "main", "c1", "b1");
        // These three origins give the three repository kinds checked in the pages query.
        lst(lsts.resolve("gitlab.com/group/lib/lib-lst.jar"), "gitlab.com", "group/lib", "main", "c9", "b9");
        lst(lsts.resolve("bitbucket.org/team/site/site-ast.jar"), "bitbucket.org", "team/site", "main", "c3", "b3");
        // Here the branch equals the change c5, and the test expects no build for this repository.
        lst(lsts.resolve("github.com/acme/detached/app-ast.jar"), "github.com", "acme/detached", "c5", "c5", "b5");
        // A jar with no scm.properties entry; this repository never appears in any result.
        LstFixture.write(lsts.resolve("github.com/acme/none/app-ast.jar"), "README.md", "no scm metadata");
        // Named without an -ast or -lst suffix; the test expects no build for this repository.
        lst(lsts.resolve("github.com/acme/other/app.jar"), "github.com", "acme/other", "main", "c7", "b7");
        artifactory = LstFixture.artifactory(root, registry);
    }

    @AfterAll
    static void stop() {
        artifactory.stop(0);
    }

    @Autowired
    WebTestClient webTestClient;

    @Autowired
    ArtifactIndexer indexer;

    /**
     * In the dry run, the sort key is false only for the detached jar, so it comes first, and
     * delayElements spaces the rest 200 ms apart. The expected paths list the app repository once
     * per jar.
     */
    @Test
    void syncsLstArtifactsIntoBuildsAndRepositories() throws Exception {
        // a dry run, started before the first sync, describes every build past the detached one and records none
        List<RepoArtifact> dryRun = indexer.listUpdates(null)
                .sort(Comparator.comparing(artifact -> !artifact.location().contains("detached")))
                .delayElements(Duration.ofMillis(200))
                .transform(indexer.describeArtifacts(true))
                .collectList().block();
        assertThat(dryRun).extracting(artifact -> artifact.repository().getPath())
                .containsExactlyInAnyOrder("acme/app", "acme/app", "group/lib", "team/site");

        GraphqlClient graphql = new GraphqlClient(webTestClient);
        String latestBuild = "{ latestBuild(repositoryInput: {origin: \"%s\", path: \"%s\", branch: \"%s\"}) { buildId changeset weight buildPluginName buildPluginVersion ingested asts { url location timestamp } } }";

        // Waits until the sync has recorded both asts; a repository not yet synced returns an
        // empty latestBuild object.
        JsonNode build = graphql.await(latestBuild.formatted("github.com", "acme/app", "main"),
                data -> data.at("/latestBuild/asts").size() == 2 && data.at("/latestBuild").size() > 0).get("latestBuild");
        assertThat(build.get("buildId").asText()).isEqualTo("b1");
        assertThat(build.get("changeset").asText()).isEqualTo("c1");
        assertThat(build.get("weight").asLong()).isEqualTo(42);
        assertThat(build.get("buildPluginName").asText()).isEqualTo("mod-cli");
        assertThat(build.get("buildPluginVersion").asText()).isEqualTo("3.0");
        // Locations are relative to the served root and keep the lst folder, while the ast url is
        // the server's base address, not the jar's.
        assertThat(build.get("asts").findValuesAsText("location"))
                .containsExactlyInAnyOrder("lst/github.com/acme/app/java-ast.jar", "lst/github.com/acme/app/kotlin-ast.jar");
        assertThat(build.at("/asts/0/url").asText()).isEqualTo("http://localhost:" + artifactory.getAddress().getPort());

        // Each of these returns an empty latestBuild: the detached branch, the jar without the
        // suffix, and a repository never synced.
        assertThat(graphql.data(latestBuild.formatted("github.com", "acme/detached", "c5")).path("latestBuild").size()).isZero();
        assertThat(graphql.data(latestBuild.formatted("github.com", "acme/other", "main")).path("latestBuild").size()).isZero();
        assertThat(graphql.data(latestBuild.formatted("github.com", "never/seen", "main")).path("latestBuild").size()).isZero();

        String pages = "{ organization(id: \"All\") { statistics { repositories } repositoriesPages(first: %d%s) { count pageInfo { hasNextPage } edges { cursor node { __typename origin path ... on GitHubRepository { ingested changeset } } } } } }";
        // All holds the three synced repositories: app, lib and site.
        JsonNode all = graphql.await(pages.formatted(10, ""),
                data -> data.at("/organization/statistics/repositories").asInt() == 3).get("organization");
        assertThat(all.at("/repositoriesPages/edges").findValuesAsText("__typename"))
                .containsExactlyInAnyOrder("GitHubRepository", "GitLabRepository", "BitbucketCloudRepository");
        // Only the GitHub node matches the inline fragment, so exactly one changeset, c1, is
        // found.
        assertThat(all.at("/repositoriesPages/edges").findValuesAsText("changeset")).containsExactly("c1");
        // With showMissing and first: 1, one edge comes back and more pages remain; paging after
        // its cursor returns the other two of the three.
        JsonNode first = graphql.data(pages.formatted(1, ", filter: {showMissing: true}")).at("/organization/repositoriesPages");
        assertThat(first.at("/pageInfo/hasNextPage").asBoolean()).isTrue();
        assertThat(first.get("edges")).hasSize(1);
        assertThat(graphql.data(pages.formatted(10, ", after: \"" + first.at("/edges/0/cursor").asText() + "\"")).at("/organization/repositoriesPages/edges")).hasSize(2);
        // The first listed organization is All, the id queried above.
        assertThat(graphql.data("{ organizations { id } }").at("/organizations/0/id").asText()).isEqualTo("All");
        assertThat(graphql.error("{ organization(id: \"Other\") { id } }")).isEqualTo("No organization found for id \"Other\".");
    }

    @Test
    void listsEveryPageOfArtifacts(@TempDir Path root) throws Exception {
        Path lsts = Files.createDirectories(root.resolve("lst/github.com/acme"));
        // The bound is inclusive, so 20 001 empty jars are created, and the count must match
        // exactly.
        for (int i = 0; i <= 20_000; i++) {
            Files.createFile(lsts.resolve("app" + i + "-ast.jar"));
        }
        // Served from root itself, so the lst folder is the repository the filter names.
        HttpServer server = ArtifactRepositoryStub.start(root, 0);
        try {
            ArtifactoryConfiguration configuration = new ArtifactoryConfiguration();
            configuration.setUrl(URI.create("http://localhost:" + server.getAddress().getPort()).toURL());
            configuration.setAstQueryFilters(List.of("\"repo\":\"lst\""));
            // Built directly, outside Spring; the 16 MiB codec limit (16 × 1024 × 1024 bytes) lets
            // a large listing response be buffered.
            Artifactory artifactory = new Artifactory(configuration, Schedulers.boundedElastic(),
                    WebClient.builder().codecs(configurer -> configurer.defaultCodecs().maxInMemorySize(16 * 1024 * 1024)));
            assertThat(artifactory.listAstArtifacts(null).count().block()).isEqualTo(20_001);
        } finally {
            server.stop(0);
        }
    }
}
