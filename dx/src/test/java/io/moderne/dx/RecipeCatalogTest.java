/*
 * Runs the service against a local Maven repository holding a published recipe fixture. Over
 * GraphQL it checks role and token checks, recipe deployment and its failures, category, recipe
 * and search queries, entity lookup, reloading of deployments by a fresh deployer, and the lines
 * written to standard output. The configuration points the configuration root at a temp folder and
 * sets one bearer token and a license key.
 */
package io.moderne.dx;

import com.fasterxml.jackson.databind.JsonNode;
import com.sun.net.httpserver.HttpServer;

import io.moderne.cli.config.ConfigurationDirectory;
import io.moderne.cli.recipe.RecipeFixture;
import io.moderne.cli.recipe.RecipeMarketplace;
import io.moderne.dx.config.DxConfiguration;
import io.moderne.dx.recipe.RecipeDeployer;
import io.moderne.dx.types.RecipeDeploymentResult;
import io.moderne.dx.types.RecipeDeploymentState;
import io.moderne.stubs.ArtifactRepositoryStub;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.test.util.ReflectionTestUtils;
import org.springframework.test.web.reactive.server.WebTestClient;

import static org.assertj.core.api.Assertions.assertThat;

@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@ExtendWith(OutputCaptureExtension.class)
class RecipeCatalogTest {
    static HttpServer repository;

    @DynamicPropertySource
    static void configure(DynamicPropertyRegistry registry) throws Exception {
        Path root = Files.createTempDirectory("dx-catalog");
        ConfigurationDirectory.setRootDir(root.resolve("dx"));
        // Publishes the fixture's recipe artifacts into the folder that the server then serves on
        // an ephemeral port.
        RecipeFixture.publish(root.resolve("repository"));
        repository = ArtifactRepositoryStub.start(root.resolve("repository"), 0);
        // The only bearer token the tests present as valid; the license key is what the license
        // query must return.
        registry.add("moderne.dx.token[0]", () -> "secret");
        registry.add("moderne.dx.licenseKey", () -> "LICENSE-KEY");
        registry.add("moderne.dx.maven[0].url", () -> "http://localhost:" + repository.getAddress().getPort());
        registry.add("moderne.dx.recipe.useOnlyConfigured", () -> "true");
    }

    @AfterAll
    static void stop() {
        repository.stop(0);
    }

    @Autowired
    WebTestClient webTestClient;

    @Autowired
    RecipeMarketplace marketplace;

    @Autowired
    DxConfiguration dxConfiguration;

    /**
     * The role header is a comma-separated list. USER,ADMIN passes, while USER alone and no header
     * both get Access denied, and the USER-only denial is typed PERMISSION_DENIED.
     */
    @Test
    void licenseNeedsTheAdminRole() {
        GraphqlClient graphql = new GraphqlClient(webTestClient);
        assertThat(graphql.data("{ license { key } }", "x-moderne-role", "USER,ADMIN").at("/license/key").asText()).isEqualTo("LICENSE-KEY");
        assertThat(graphql.error("{ license { key } }")).contains("Access denied");
        JsonNode denied = graphql.query("{ license { key } }", "x-moderne-role", "USER").at("/errors/0");
        assertThat(denied.get("message").asText()).isEqualTo("Access denied");
        assertThat(denied.at("/extensions/errorType").asText()).isEqualTo("PERMISSION_DENIED");
    }

    /**
     * A matching token lists one token with id token, no Authorization header gives an empty list
     * rather than an error, and a wrong token is rejected with a message.
     */
    @Test
    void accessTokensChecksTheBearerToken() {
        GraphqlClient graphql = new GraphqlClient(webTestClient);
        assertThat(graphql.data("{ accessTokens { id created } }", "Authorization", "Bearer secret").at("/accessTokens/0/id").asText()).isEqualTo("token");
        assertThat(graphql.data("{ accessTokens { id } }").get("accessTokens")).isEmpty();
        assertThat(graphql.error("{ accessTokens { id } }", "Authorization", "Bearer wrong")).isEqualTo("Invalid token provided.");
    }

    /**
     * CapturedOutput collects standard output so the logged actions can be checked at the end.
     */
    @Test
    void deploysARecipeJarAndServesItsCatalog(CapturedOutput output) throws Exception {
        GraphqlClient graphql = new GraphqlClient(webTestClient);
        String load = "mutation { loadRecipes(groupId: \"org.example\", artifactId: \"%s\", version: \"1.0\") { id state } }";
        assertThat(graphql.error(load.formatted("my-recipes"), "Authorization", "Bearer wrong")).isEqualTo("Invalid token or unauthorized.");

        // loadRecipes answers with an id at once and deploys in the background, even for
        // coordinates that don't exist; the state is then polled.
        String id = graphql.data(load.formatted("my-recipes"), "Authorization", "Bearer secret").at("/loadRecipes/id").asText();
        String missing = graphql.data(load.formatted("missing"), "Authorization", "Bearer secret").at("/loadRecipes/id").asText();
        String deployment = "{ recipeDeployment(id: \"%s\") { state stateMessage artifact { groupId artifactId version repositoryUrl } } }";
        // The successful deployment reports the repository server as its source; the missing
        // artifact ends in ERROR with its coordinates in the message.
        JsonNode deployed = graphql.await(deployment.formatted(id), d -> d.at("/recipeDeployment/state").asText().equals("FINISHED"));
        assertThat(deployed.at("/recipeDeployment/artifact/repositoryUrl").asText()).isEqualTo("http://localhost:" + repository.getAddress().getPort());
        JsonNode failed = graphql.await(deployment.formatted(missing), d -> d.at("/recipeDeployment/state").asText().equals("ERROR"));
        assertThat(failed.at("/recipeDeployment/stateMessage").asText()).contains("org.example:missing:1.0");
        // An unknown deployment id gives an error rather than an empty result.
        assertThat(graphql.error("{ recipeDeployment(id: \"nope\") { state } }")).isEqualTo("Recipe deployment not found.");
        // recipeDeployments filters by state; at this point only my-recipes has FINISHED.
        assertThat(graphql.data("{ recipeDeployments(state: FINISHED) { artifact { artifactId } } }").at("/recipeDeployments/0/artifact/artifactId").asText()).isEqualTo("my-recipes");
        // groupId and artifactId accept * patterns: org.* and my-* match the deployment above.
        assertThat(graphql.data("{ latestRecipeDeployments(groupId: \"org.*\", artifactId: \"my-*\") { id } }").at("/latestRecipeDeployments/0/id").asText()).isEqualTo(id);

        assertThat(graphql.data("{ recipeArtifacts { groupId artifactId version } }").at("/recipeArtifacts/0/artifactId").asText()).isEqualTo("my-recipes");

        // The top-level categories are exactly io and org.
        assertThat(graphql.data("{ categories { id } }").get("categories").findValuesAsText("id")).containsExactlyInAnyOrder("io", "org");
        // totalRecipeCount 2 covers SayHello and the nested SayBye. findValuesAsText searches
        // every depth, so the ids checked come from subcategories and recipes alike.
        JsonNode example = graphql.data("{ categories(categoryId: \"org.example\") { id name totalRecipeCount categories { id breadcrumbs { id } recipes { id name } } } }").at("/categories/0");
        assertThat(example.get("totalRecipeCount").asInt()).isEqualTo(2);
        assertThat(example.get("categories").findValuesAsText("id")).contains("org.example.nested", "org.example.nested.SayBye", "org.example.SayHello");
        assertThat(graphql.data("{ categories(categoryId: \"org.example.nested\") { recipes { id } } }").at("/categories/0/recipes/0/id").asText())
                .isEqualTo("org.example.nested.SayBye");
        // A malformed category id fails validation, while a well-formed but unknown one is typed
        // NOT_FOUND.
        assertThat(graphql.error("{ categories(categoryId: \"not a package!\") { id } }")).contains("valid Java package name");
        assertThat(graphql.query("{ categories(categoryId: \"org.unknown\") { id } }").at("/errors/0/extensions/errorType").asText()).isEqualTo("NOT_FOUND");

        // totalRecipes 2 is the recipe plus its single sub-recipe, whose first option carries the
        // configured value hello.
        JsonNode recipe = graphql.data("{ recipe(id: \"org.example.SayHello\") { name tags totalRecipes recipeList { id options { name value } } recipeArtifact { artifactId } } }").get("recipe");
        assertThat(recipe.get("name").asText()).isEqualTo("Say hello");
        assertThat(recipe.get("totalRecipes").asInt()).isEqualTo(2);
        assertThat(recipe.at("/recipeList/0/options/0/value").asText()).isEqualTo("hello");
        assertThat(recipe.at("/recipeArtifact/artifactId").asText()).isEqualTo("my-recipes");
        assertThat(graphql.error("{ recipe(id: \"org.example.Unknown\") { name } }")).isEqualTo("Recipe not found for org.example.Unknown");

        // Sorted by name, ascending puts SayBye before SayHello and descending reverses them;
        // paging after the first descending cursor leaves only SayBye.
        String search = "{ searchRecipes(query: \"say\", sortBy: NAME, sortOrder: %s%s) { count edges { cursor node { id } } } }";
        assertThat(graphql.data(search.formatted("ASC", "")).at("/searchRecipes/edges").findValuesAsText("id"))
                .containsExactly("org.example.nested.SayBye", "org.example.SayHello");
        JsonNode desc = graphql.data(search.formatted("DESC", ""));
        assertThat(desc.at("/searchRecipes/edges").findValuesAsText("id")).containsExactly("org.example.SayHello", "org.example.nested.SayBye");
        String after = desc.at("/searchRecipes/edges/0/cursor").asText();
        assertThat(graphql.data(search.formatted("DESC", ", after: \"" + after + "\"")).at("/searchRecipes/edges").findValuesAsText("id"))
                .containsExactly("org.example.nested.SayBye");

        // Entity lookup by __typename and id resolves the Greet recipe and returns its options.
        assertThat(graphql.data("{ _entities(representations: [{__typename: \"Recipe\", id: \"io.moderne.cli.recipe.Greet\"}]) { ... on Recipe { name options { name } } } }")
                .at("/_entities/0/options/0/name").asText()).isEqualTo("greeting");

        // A new deployer built outside Spring with the same marketplace and configuration. After
        // its private startLoading is called by reflection, the test expects exactly one result
        // back: the finished my-recipes deployment.
        RecipeDeployer restarted = new RecipeDeployer(marketplace, dxConfiguration);
        ReflectionTestUtils.invokeMethod(restarted, "startLoading");
        assertThat(restarted.findResults(result -> true).collectList().block())
                .singleElement().satisfies(result -> {
                    assertThat(result.getState()).isEqualTo(RecipeDeploymentState.FINISHED);
                    assertThat(result.getArtifact().getArtifactId()).isEqualTo("my-recipes");
                });

        // Loading version 9.9 ends in ERROR, and the recipe is still served from version 1.0.
        String redeploy = graphql.data(load.formatted("my-recipes").replace("1.0", "9.9"), "Authorization", "Bearer secret").at("/loadRecipes/id").asText();
        graphql.await(deployment.formatted(redeploy), d -> d.at("/recipeDeployment/state").asText().equals("ERROR"));
        assertThat(graphql.data("{ recipe(id: \"org.example.SayHello\") { recipeArtifact { version } } }").at("/recipe/recipeArtifact/version").asText()).isEqualTo("1.0");

        // Logged actions carry a description, the action and its type, a timestamp and the
        // outcome, which for the rejected token is the error message.
        assertThat(output.getOut())
                .contains("description=Search for recipes for query \"say\" in the catalog.")
                .contains("action=load.recipes, actionType=Update, description=Load/deploy recipe artifact org.example:my-recipes:1.0 into the recipe catalog., timestamp=")
                .contains("outcome=Invalid token or unauthorized.");
    }
}
