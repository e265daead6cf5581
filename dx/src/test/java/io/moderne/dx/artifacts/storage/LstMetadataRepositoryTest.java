/*
 * Tests how an LST metadata repository keeps one build per repository as artifacts are recorded.
 * `open()` builds the repository over two key-value stores in a JUnit temporary directory, and the
 * tests read results back through `findBuild`, `listBuilds` and `getLatestLstTime`. The second
 * test closes both stores and calls `open()` again over the same directory to check that builds
 * persist.
 */
package io.moderne.dx.artifacts.storage;

import io.moderne.RepositoryInput;
import io.moderne.dx.artifacts.AstArtifact;
import io.moderne.dx.artifacts.RepoArtifact;
import io.moderne.dx.config.DxConfiguration;

import java.net.URI;
import java.nio.file.Path;
import java.time.Instant;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.assertj.core.api.Assertions.assertThat;

class LstMetadataRepositoryTest {
    static final URI ARTIFACTORY = URI.create("http://localhost:8081");
    static final RepositoryInput APP = new RepositoryInput("github.com", "acme/app", "main");

    @TempDir
    Path storage;

    /**
     * Set by `open()` and kept in fields so a test can close the stores before opening them again.
     */
    KeyValueStore<URI, Instant> latest;
    KeyValueStore<RepositoryInput, RepositoryBuild> builds;

    LstMetadataRepository open() {
        latest = new KeyValueStore<>(storage, "latest-lst", URI.class, Instant.class);
        builds = new KeyValueStore<>(storage, "repository-builds", RepositoryInput.class, RepositoryBuild.class);
        DxConfiguration configuration = new DxConfiguration(null, null, null, null, null, null, null, null, null);
        return new LstMetadataRepository(configuration, latest, builds, null);
    }

    /**
     * Every artifact belongs to APP, and the build id also forms the commit hash; for example,
     * `artifact("b1", "java-ast.jar", 1000)` gives commit hash "change-b1" and an AST artifact
     * modified at 1000 ms.
     */
    static RepoArtifact artifact(String buildId, String location, long modified) {
        return new RepoArtifact(APP, "change-" + buildId, buildId, 42L, "mod-cli", "3.0",
                new AstArtifact(ARTIFACTORY, location, modified));
    }

    @Test
    void sameBuildAddsNewerReplacesOlderIsSkipped() {
        LstMetadataRepository repository = open();
        // With nothing recorded yet, the latest LST time is the epoch.
        assertThat(repository.getLatestLstTime(ARTIFACTORY).toInstant()).isEqualTo(Instant.EPOCH);

        repository.recordArtifact(artifact("b1", "java-ast.jar", 1000));
        repository.recordArtifact(artifact("b1", "kotlin-ast.jar", 2000));
        RepositoryBuild build = repository.findBuild(APP);
        assertThat(build.sha()).isEqualTo("b1");
        // Both artifacts share build b1, so they merge into one build, and its modified time stays
        // at 1000 from the first artifact rather than 2000.
        assertThat(build.modifiedMillis()).isEqualTo(1000);
        assertThat(build.artifacts()).extracting(AstArtifact::location).containsExactlyInAnyOrder("java-ast.jar", "kotlin-ast.jar");

        // A different build that is newer (3000 ms) replaces b1 and both of its artifacts.
        repository.recordArtifact(artifact("b2", "java-ast.jar", 3000));
        assertThat(repository.findBuild(APP).sha()).isEqualTo("b2");
        assertThat(repository.findBuild(APP).artifacts()).hasSize(1);

        // Build b0 is older (500 ms), so it is skipped: b2 stays, the latest time stays 3000, and
        // there is still a single build for APP.
        repository.recordArtifact(artifact("b0", "old-ast.jar", 500));
        assertThat(repository.findBuild(APP).sha()).isEqualTo("b2");
        assertThat(repository.getLatestLstTime(ARTIFACTORY).toInstant()).isEqualTo(Instant.ofEpochMilli(3000));
        assertThat(repository.listBuilds()).hasSize(1);
    }

    @Test
    void storedBuildsOutliveARestart() {
        open().recordArtifact(artifact("b1", "java-ast.jar", 1000));
        // Both stores are closed so that the next `open()` reads what was written to disk.
        latest.close();
        builds.close();

        assertThat(open().findBuild(APP).commitHash()).isEqualTo("change-b1");
    }
}
