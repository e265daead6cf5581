/*
 * Runs RecipeMarketplace end to end against an HTTP Maven repository. Once per class, the fixture
 * jar is published to a temporary folder and served by ArtifactRepositoryStub. Before each test,
 * the configuration root moves into a fresh temporary folder, a marketplace opens over a new index
 * file there, and the jar is resolved and installed as job-1. Every test thus starts from one
 * installed artifact with three recipes, then checks listing, search, loading with options,
 * saving, uninstalling and reinstalling.
 */
package io.moderne.cli.recipe;

import com.sun.management.UnixOperatingSystemMXBean;
import com.sun.net.httpserver.HttpServer;

import io.moderne.cli.CommandException;
import io.moderne.cli.config.ArtifactRepository;
import io.moderne.cli.config.ConfigurationDirectory;
import io.moderne.recipe.RecipeClassLoader;
import io.moderne.stubs.ArtifactRepositoryStub;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.management.ManagementFactory;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.openrewrite.Recipe;
import org.openrewrite.config.DeclarativeRecipe;
import org.openrewrite.config.RecipeDescriptor;
import org.openrewrite.maven.tree.GroupArtifactVersion;
import org.openrewrite.maven.tree.ResolvedGroupArtifactVersion;
import org.openrewrite.text.ChangeText;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

class RecipeMarketplaceTest {
    /**
     * Static because the class-wide setup and teardown that use them are static; one server and
     * its repository serve every test.
     */
    static HttpServer server;
    static ArtifactRepository repository;

    @TempDir
    Path dir;

    RecipeMarketplace marketplace;
    /**
     * Kept so tests can install the same recipes and class loader again under other coordinates.
     */
    InstallableRecipeJar jar;

    /**
     * Port 0 lets the system pick a free port, which is read back from the server to build the
     * repository URL. Resolved coordinates record that URL as their repository.
     */
    @BeforeAll
    static void serveRecipeJar(@TempDir Path repo) throws Exception {
        RecipeFixture.publish(repo);
        server = ArtifactRepositoryStub.start(repo, 0);
        repository = new ArtifactRepository(URI.create("http://localhost:" + server.getAddress().getPort()).toURL(), false, null);
    }

    @AfterAll
    static void stop() {
        server.stop(0);
    }

    @BeforeEach
    void install() throws Throwable {
        // Set first, so locations derived from dotModerne, such as runs/ and recipes/, stay inside
        // this test's folder.
        ConfigurationDirectory.setRootDir(dir.resolve(".moderne"));
        marketplace = new RecipeMarketplace(dir.resolve("recipe.index"));
        StringWriter log = new StringWriter();
        jar = RecipeResolver.resolve(new GroupArtifactVersion("org.example", "my-recipes", "1.0"),
                repository, new PrintWriter(log), false, false, marketplace, null, null);
        // The download line shows the jar was fetched from the stub server during this setup.
        assertThat(log.toString()).contains("Downloaded jar org.example:my-recipes:1.0");
        // The target index is an argument; each test here passes the marketplace's own
        // recipeIndexFile.
        marketplace.install(jar, "job-1", marketplace.recipeIndexFile);
    }

    @Test
    void resolvesIndexesAndListsARecipeJar() {
        Map<ResolvedGroupArtifactVersion, Integer> counts = marketplace.countByArtifact();
        assertThat(counts).hasSize(1);
        ResolvedGroupArtifactVersion gav = counts.keySet().iterator().next();
        assertThat(gav.getArtifactId()).isEqualTo("my-recipes");
        assertThat(gav.getRepository()).isEqualTo(repository.getUrl().toString());
        // Three is the two YAML recipes plus the Greet class recipe, all from the one jar.
        assertThat(counts.get(gav)).isEqualTo(3);

        assertThat(marketplace.listByArtifact().get(gav)).extracting(RecipeDescriptor::getName)
                .containsExactlyInAnyOrder("org.example.SayHello", "org.example.nested.SayBye", "io.moderne.cli.recipe.Greet");
        assertThat(marketplace.listDeployments()).singleElement()
                .satisfies(d -> assertThat(d).isEqualTo(new RecipeDeployment("job-1", "1.0", gav)));
        // Only SayBye's name has the nested segment, so that category holds it alone.
        assertThat(marketplace.categoryTree().getCategory("org", "example", "nested").getRecipes())
                .extracting(RecipeDescriptor::getName).containsExactly("org.example.nested.SayBye");
    }

    @Test
    void searchesByTextIdAndIdSuffix() {
        // The cast holds only on Unix-like JVMs. Twenty searches must add fewer than ten open
        // descriptors, so searches that leak descriptors fail here.
        UnixOperatingSystemMXBean os = (UnixOperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();
        long openFiles = os.getOpenFileDescriptorCount();
        for (int i = 0; i < 20; i++) {
            assertThat(marketplace.findRecipes("hello", 10)).extracting(RecipeDescriptor::getName).contains("org.example.SayHello");
        }
        assertThat(os.getOpenFileDescriptorCount()).isLessThan(openFiles + 10);
        assertThat(marketplace.findRecipe("org.example.SayHello").getOptions()).isEmpty();
        // Greet's single option is named after its @Option field; the YAML recipe declares none.
        assertThat(marketplace.findRecipe("io.moderne.cli.recipe.Greet").getOptions())
                .singleElement().satisfies(o -> assertThat(o.getName()).isEqualTo("greeting"));
        // An unknown id gives null here, whereas load throws for the same id.
        assertThat(marketplace.findRecipe("org.example.Unknown")).isNull();
        // A bare suffix resolves to the full id, here org.example.nested.SayBye.
        assertThat(marketplace.qualifyRecipeId("SayBye")).extracting(RecipeDescriptor::getName)
                .containsExactly("org.example.nested.SayBye");
        marketplace.assertInstalled();
        // A marketplace over an index path that was never written fails assertInstalled with
        // CommandException.
        assertThatThrownBy(() -> new RecipeMarketplace(dir.resolve("none")).assertInstalled())
                .isInstanceOf(CommandException.class);
    }

    @Test
    void loadsAJarRecipeWithOptionsThroughTheRecipeIndexCache() {
        marketplace.setFeatureIndexRecipes(true);
        // Two loads with different values: the index file checked below exists after the first,
        // and each load must still get its own greeting, hi 0 then hi 1.
        for (int i = 0; i < 2; i++) {
            RunnableRecipe loaded = marketplace.load("io.moderne.cli.recipe.Greet", Map.of("greeting", "hi " + i));
            assertThat(((Greet) loaded.getRecipe()).getGreeting()).isEqualTo("hi " + i);
            assertThat(loaded.getClassLoader().getURLs()).anySatisfy(url -> assertThat(url.toString()).endsWith("my-recipes-1.0.jar"));
        }
        Path index = ConfigurationDirectory.dotModerne().resolve("runs/io.moderne.cli.recipe.Greet.json");
        // An empty RecipeClassLoader is enough to read the index back, because its parent loader
        // already holds Greet. The listing also includes SayHello, so the file covers more than
        // the loaded recipe.
        assertThat(IndexedResourceLoader.environment(index, new RecipeClassLoader(List.of())).listRecipes())
                .extracting(Recipe::getName).contains("io.moderne.cli.recipe.Greet", "org.example.SayHello");
        assertThatThrownBy(() -> marketplace.load("org.example.Unknown", Map.of()))
                .isInstanceOf(IllegalArgumentException.class);
    }

    @Test
    void loadsAStandAloneYamlRecipeComposedOfIndexedRecipes() throws Exception {
        Path yaml = dir.resolve("composite.yml");
        Files.writeString(yaml, """
                type: specs.openrewrite.org/v1beta/recipe
                name: org.example.Composite
                displayName: Composite
                description: Says hello, then greets.
                recipeList:
                  - org.example.SayHello
                  - io.moderne.cli.recipe.Greet:
                      greeting: yes
                """);
        // The DeclarativeRecipe serves only to produce the descriptor passed with the YAML path.
        marketplace.installYaml(yaml, List.of(new DeclarativeRecipe("org.example.Composite", "Composite",
                "Says hello, then greets.", Set.of(), null, null, false, List.of()).getDescriptor()), marketplace.recipeIndexFile);

        assertThat(marketplace.findRecipes("composite", 10)).extracting(RecipeDescriptor::getName).containsExactly("org.example.Composite");
        // Installing the stand-alone YAML adds no deployment; job-1 stays the only one.
        assertThat(marketplace.listDeployments()).hasSize(1);
        RunnableRecipe composite = marketplace.load("org.example.Composite", Map.of());
        // Both entries of the composite's recipeList come from the indexed jar, and Greet receives
        // yes as its greeting.
        assertThat(composite.getRecipe().getRecipeList()).hasSize(2);
        assertThat(composite.getRecipe().getRecipeList().get(0).getName()).isEqualTo("org.example.SayHello");
        assertThat(((Greet) composite.getRecipe().getRecipeList().get(1)).getGreeting()).isEqualTo("yes");
    }

    @Test
    void uninstallsSavesAndClears() {
        RecipeMarketplace other = new RecipeMarketplace(dir.resolve("other.index"));
        // After save, other reports the same three recipes from its own index file.
        other.save(marketplace.recipeIndexFile);
        assertThat(other.countByArtifact().values()).containsExactly(3);

        marketplace.uninstall("org.example", "my-recipes");
        assertThat(marketplace.countByArtifact()).isEmpty();

        other.clear();
        assertThat(other.recipeIndexFile).doesNotExist();
        // installDir both creates the folder and places it under recipes/ in the configuration
        // root.
        assertThat(RecipeMarketplace.installDir("job-2")).isDirectory().isEqualTo(ConfigurationDirectory.dotModerne().resolve("recipes/job-2"));
    }

    @Test
    void listsOnlyLiveRecipesAfterSegmentsMergeAndAnUninstall() {
        ResolvedGroupArtifactVersion gav = jar.getRecipeGav();
        InstallableRecipeJar other = new InstallableRecipeJar(jar.getRecipes(), jar.getClassLoader(), gav.withArtifactId("other-recipes"), "1.0");
        // Eleven installs of the same other-recipes coordinates, job-2 to job-12. Then my-recipes
        // is uninstalled and its 2.0 is installed as job-13.
        for (int i = 2; i <= 12; i++) {
            marketplace.install(other, "job-" + i, marketplace.recipeIndexFile);
        }
        marketplace.uninstall("org.example", "my-recipes");
        marketplace.install(new InstallableRecipeJar(jar.getRecipes(), jar.getClassLoader(), gav.withVersion("2.0"), "2.0"), "job-13", marketplace.recipeIndexFile);

        assertThat(marketplace.listDeployments()).extracting(RecipeDeployment::getId).contains("job-13").doesNotContain("job-1");
        // The eleven reinstalls collapse to one key; my-recipes 1.0 is gone, while 2.0, installed
        // after the uninstall, remains.
        assertThat(marketplace.countByArtifact()).containsOnlyKeys(gav.withArtifactId("other-recipes"), gav.withVersion("2.0"));
    }

    @Test
    void listsARecipeJarWithoutAGroup() {
        // An empty group id must still work as a key and keep both deployments listed.
        ResolvedGroupArtifactVersion gav = jar.getRecipeGav().withGroupId("");
        marketplace.install(new InstallableRecipeJar(jar.getRecipes(), jar.getClassLoader(), gav, "1.0"), "job-2", marketplace.recipeIndexFile);

        assertThat(marketplace.countByArtifact()).containsEntry(gav, 3);
        assertThat(marketplace.listDeployments()).extracting(RecipeDeployment::getId).containsExactlyInAnyOrder("job-1", "job-2");
    }

    @Test
    void appliesOptionsToACopy() {
        // applyOptions returns a changed copy; the original recipe keeps before.
        ChangeText original = new ChangeText("before");
        ChangeText changed = RecipeMarketplace.applyOptions(original, Map.of("toText", "after"));
        assertThat(changed.getToText()).isEqualTo("after");
        assertThat(original.getToText()).isEqualTo("before");
    }
}
