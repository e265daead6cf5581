/*
 * Checks that the activity log writes builds and runs to a file, finds them again by id and lists
 * builds after a given id. It also checks that each insert records a timer or summary in the meter
 * registry, and that a log with no path keeps nothing between calls.
 */
package io.moderne.cli;

import io.micrometer.core.instrument.simple.SimpleMeterRegistry;

import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.assertj.core.api.Assertions.assertThat;

class ActivityLogTest {
    @TempDir
    Path dir;

    /**
     * Only the id and gradle version vary; the weight of 3400 is what the build weight summary
     * adds up.
     */
    static ActivityLog.Build build(String id, String gradle) {
        return new ActivityLog.Build(id, null, "github.com", "acme/app", "main", ActivityLog.Outcome.Success,
                Duration.ofSeconds(90), Duration.ofSeconds(5), null, gradle, null, 12, 3400L, Path.of("build"));
    }

    @Test
    void recordsBuildsAndRunsAndReadsThemBack() {
        SimpleMeterRegistry registry = new SimpleMeterRegistry();
        ActivityLog log = new ActivityLog(dir.resolve("activity.log"));

        log.insert(build("b1", "8.5"), registry);
        // Reusing id b1 keeps both entries, so builds("b1") has two.
        log.insert(build("b1", "8.5").withBuildName("second attempt"), registry);
        log.insert(build("b2", null), registry);
        log.insert(new ActivityLog.Run("r1", "org.example.SayHello", Map.of("toText", "hi"), "All", "github.com",
                "acme/app", "main", ActivityLog.Outcome.Success, Duration.ofSeconds(3), null, 10, 2L, 0L, 1, Path.of("run")), registry);

        assertThat(log.builds("b1")).hasSize(2);
        assertThat(log.last()).extracting(ActivityLog.Build::getBuildId).containsExactly("b2");
        assertThat(log.runs("r1")).singleElement().satisfies(run -> assertThat(run.getRecipeOptions()).containsEntry("toText", "hi"));
        // An unknown id gives null rather than an empty list.
        assertThat(log.runs("missing")).isNull();

        // Both b1 entries use gradle 8.5, so that tag counts two timings; b2 has no gradle
        // version, falls under other, and alone gives the 3400 total.
        assertThat(registry.get("moderne.cli.build").tag("build.tool", "gradle 8.5").timer().count()).isEqualTo(2);
        assertThat(registry.get("moderne.cli.build.weight").tag("build.tool", "other").summary().totalAmount()).isEqualTo(3400);
        assertThat(registry.get("moderne.cli.run").tag("outcome", "success").timer().count()).isEqualTo(1);
    }

    @Test
    void afterListsEveryBuildOrOnlyTheLaterOnes() {
        SimpleMeterRegistry registry = new SimpleMeterRegistry();
        ActivityLog log = new ActivityLog(dir.resolve("activity.log"));
        for (String id : List.of("b1", "b2", "b3")) {
            log.insert(build(id, null), registry);
        }

        // Each element is a list whose first build is checked: null lists all three in order, b1
        // leaves b2 and b3, and b3 leaves none.
        assertThat(log.after(null)).extracting(builds -> builds.get(0).getBuildId()).containsExactly("b1", "b2", "b3");
        assertThat(log.after("b1")).extracting(builds -> builds.get(0).getBuildId()).containsExactly("b2", "b3");
        assertThat(log.after("b3")).isEmpty();
    }

    @Test
    void inMemoryLogOpensANewStoreForEachCall() {
        ActivityLog memory = new ActivityLog(null);
        assertThat(memory.after(null)).isEmpty();
        memory.insert(build("b1", null), new SimpleMeterRegistry());
        assertThat(memory.after(null)).isEmpty();
    }
}
