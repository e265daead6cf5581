/*
 * Records recipe runs and LST builds for the CLI. Each insert first publishes Micrometer timers
 * and distribution summaries to the caller's registry, then appends the record to a JSON list
 * stored under its id in an H2 MVStore, using the "runs" map for runs and the "builds" map for
 * builds. The read methods turn those byte arrays back into lists, and after walks the build keys
 * in sorted order. Every store access goes through the private run helper, which opens the store,
 * retries while it is locked, commits, and lets nested calls on the same thread reuse the open map
 * through a ThreadLocal.
 */
package io.moderne.cli;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

import io.micrometer.core.instrument.DistributionSummary;
import io.micrometer.core.instrument.MeterRegistry;
import io.micrometer.core.instrument.Timer;
import io.moderne.cli.config.ConfigurationDirectory;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.With;
import lombok.experimental.FieldDefaults;
import org.h2.mvstore.MVMap;
import org.h2.mvstore.MVStore;
import org.h2.mvstore.MVStoreException;
import org.openrewrite.internal.lang.Nullable;

@SuppressWarnings({"unused"})
public class ActivityLog {

    // Passed to MVStore.open as a canonical path string; when null, H2 opens an in-memory store,
    // and because each outermost call opens a fresh store, nothing written survives to the next
    // call.
    @Nullable
    Path file;

    // The JavaTimeModule lets Jackson write and read the Duration fields of Run and Build.
    ObjectMapper mapper = new ObjectMapper().registerModule(new JavaTimeModule());

    public ActivityLog() {
        this(ConfigurationDirectory.dotModerne().resolve("activity.log"));
    }

    public ActivityLog(@Nullable Path file) {
        this.file = file;
    }

    // A run is always stored, but each metric is recorded only if its field is present: the timer
    // needs runTime and the summary needs weight. The outcome tag is the enum name in lower case,
    // so MetadataOnly becomes "metadataonly". The SLA buckets sit at 1, 2, 3, 5, 10 and 15
    // minutes.
    public void insert(Run run, MeterRegistry registry) {
        if (run.getRunTime() != null) {
            Timer.builder("moderne.cli.run")
                    .sla(Duration.ofMinutes(1), Duration.ofMinutes(2), Duration.ofMinutes(3), Duration.ofMinutes(5), Duration.ofMinutes(10), Duration.ofMinutes(15))
                    .description("The time it takes to run recipes")
                    .tag("outcome", run.getOutcome().toString().toLowerCase())
                    .register(registry)
                    .record(run.getRunTime());
        }

        if (run.getWeight() != null) {
            DistributionSummary.builder("moderne.cli.run.weight")
                    .description("The weight of LST elements in builds")
                    .register(registry)
                    .record(run.getWeight());
        }

        // Read, append and put form one transaction because the nested runs call reuses this
        // thread's open map, and the outer run commits once afterwards. A repeated runId grows its
        // list instead of overwriting it. The 0 is returned only because the callback must yield a
        // value.
        run("runs", db -> {
            List<Run> runs = runs(run.getRunId());
            if (runs == null) {
                runs = new ArrayList<>();
            }
            runs.add(run);
            try {
                db.put(run.getRunId(), mapper.writeValueAsBytes(runs));
            } catch (JsonProcessingException e) {
                throw new UncheckedIOException(e);
            }
            return 0;
        });
    }

    public void insert(Build build, MeterRegistry registry) {
        // Tools are checked in a fixed order: Gradle, then Maven, then Bazel. If both
        // gradleVersion and mavenVersion are set, the tag is "gradle " plus the Gradle version. If
        // none is set, the tag is "other".
        String buildTool = "other";
        if (build.getGradleVersion() != null) {
            buildTool = "gradle " + build.getGradleVersion();
        } else if (build.getMavenVersion() != null) {
            buildTool = "maven " + build.getMavenVersion();
        } else if (build.getBazelVersion() != null) {
            buildTool = "bazel " + build.getBazelVersion();
        }

        // Unlike runs, builds record all three metrics unconditionally, tagged by outcome and by
        // the build-tool string chosen above.
        Timer.builder("moderne.cli.build")
                .sla(Duration.ofMinutes(1), Duration.ofMinutes(2), Duration.ofMinutes(3), Duration.ofMinutes(5), Duration.ofMinutes(10), Duration.ofMinutes(15))
                .description("The time it takes to run builds")
                .tag("outcome", build.getOutcome().toString().toLowerCase())
                .tag("build.tool", buildTool)
                .register(registry)
                .record(build.getBuildTime());

        DistributionSummary.builder("moderne.cli.build.weight")
                .description("The weight of LST elements in builds")
                .tag("build.tool", buildTool)
                .register(registry)
                .record(build.getWeight());

        DistributionSummary.builder("moderne.cli.build.size")
                .description("The number of files in builds")
                .tag("build.tool", buildTool)
                .register(registry)
                .record(build.getTotalSourceFiles());

        // Works like the run append: the nested builds call shares this map, and entries with the
        // same buildId accumulate in one list.
        run("builds", db -> {
            List<Build> builds = builds(build.getBuildId());
            if (builds == null) {
                builds = new ArrayList<>();
            }
            builds.add(build);
            try {
                db.put(build.getBuildId(), mapper.writeValueAsBytes(builds));
            } catch (JsonProcessingException e) {
                throw new UncheckedIOException(e);
            }
            return 0;
        });
    }

    // lastKey is the greatest buildId in string order, which is not necessarily the build inserted
    // most recently. On an empty map it is null, and builds then returns null.
    public @Nullable List<Build> last() {
        return run("builds", db -> builds(db.lastKey()));
    }

    // Returns one list per key strictly greater than buildId, in key order. With a null buildId it
    // starts from the first key, inclusively. For keys a, b and c, after("a") gives [b, c] and
    // after(null) gives [a, b, c]. A buildId that is absent still works as a lower bound, because
    // higherKey does not require it to exist.
    public List<List<Build>> after(@Nullable String buildId) {
        return run("builds", db -> {
            String id = buildId;
            List<List<Build>> after = new ArrayList<>();
            String next;
            if (id == null) {
                id = db.firstKey();
                if (id != null) {
                    after.add(builds(id));
                }
            }
            if(id != null) {
                while ((next = db.higherKey(id)) != null) {
                    after.add(builds(next));
                    id = next;
                }
            }
            return after;
        });
    }

    // A null id returns null without opening the store. An unknown id also returns null, because
    // get finds no bytes.
    public @Nullable List<Build> builds(@Nullable String id) {
        if (id == null) {
            return null;
        }
        return run("builds", db -> {
            byte[] buildBytes = db.get(id);
            if (buildBytes == null) {
                return null;
            }
            return mapper.readValue(buildBytes, new TypeReference<List<Build>>() {});
        });
    }

    public @Nullable List<Run> runs(@Nullable String id) {
        if (id == null) {
            return null;
        }
        return run("runs", db -> {
            byte[] runBytes = db.get(id);
            if (runBytes == null) {
                return null;
            }
            return mapper.readValue(runBytes, new TypeReference<List<Run>>() {});
        });
    }

    // Holds the map only while an outermost run call is active, so nested run calls on the same
    // thread see it and do not try to reopen the locked file.
    private final ThreadLocal<MVMap<String, byte[]>> mapByThread = new ThreadLocal<>();

    // Nested calls on the same thread reuse the map opened by the outermost call.
    private <T> T run(String activity, CallableFunction<MVMap<String, byte[]>, T> f) {
        // Gives up to five attempts. Only the locked-file case loops; every other outcome returns
        // or throws on the first pass.
        for (int i = 0; i < 5; i++) {
            try {
                MVMap<String, byte[]> map = mapByThread.get();
                if (map == null) {
                    // Resolving to the canonical file makes the same log open through one absolute
                    // path however file was written. getCanonicalFile can throw IOException, which
                    // is wrapped below.
                    try (MVStore db = MVStore.open(file != null ? file.toFile().getCanonicalFile().toString() : null)) {
                        map = db.openMap(activity);
                        // The map is published before f runs so nested calls pick it up. A nested
                        // call gets this map whatever activity name it passes, so it must use the
                        // same map name as the outer call.
                        mapByThread.set(map);
                        T ret = f.call(map);
                        // Commits only after f returns normally. If f throws, the commit is
                        // skipped and try-with-resources still closes the store.
                        db.commit();
                        return ret;
                    } catch (MVStoreException e) {
                        // A file locked by another holder means waiting two seconds and retrying,
                        // so about ten seconds in all. An interrupt during the wait restores the
                        // thread's interrupt flag and rethrows the original store error.
                        if (e.getMessage().startsWith("The file is locked")) {
                            try {
                                Thread.sleep(2000);
                            } catch (InterruptedException interrupted) {
                                Thread.currentThread().interrupt();
                                throw e;
                            }
                            continue;
                        }
                        throw e;
                    } finally {
                        // Runs before the retry's continue and on every exit, so the next
                        // outermost call opens a fresh store and never reaches a closed map.
                        mapByThread.remove();
                    }
                } else {
                    // The nested path neither commits nor closes, because the outermost call owns
                    // the store.
                    return f.call(map);
                }
            } catch (IOException e) {
                // Covers canonical-path failures and Jackson read errors from f alike, rethrowing
                // them unchecked.
                throw new UncheckedIOException(e);
            }
        }

        throw new IllegalStateException("Unable to open activity log in 5 attempts");
    }

    // Like a Function, except it may throw IOException, which Jackson's readValue needs, and may
    // return null for missing keys.
    interface CallableFunction<K, V> {
        @Nullable V call(K kArg) throws IOException;
    }

    // The constant name is written to the JSON and, in lower case, used as the metric outcome tag.
    public enum Outcome {
        Success,
        Failure,
        MetadataOnly,
        NoLst,
        InvalidScmMetadata,
        Downloaded
    }

    // Immutable, with Lombok getters and with-ers that return changed copies. The nullable fields
    // decide which run metrics insert records.
    @Getter
    @With
    @FieldDefaults(makeFinal = true, level = AccessLevel.PRIVATE)
    public static class Run {
        String runId;
        String recipe;
        Map<String, Object> recipeOptions;
        String organization;
        String repositoryOrigin;
        String repositoryPath;
        String repositoryBranch;
        Outcome outcome;
        @Nullable Duration runTime;
        @Nullable Date lstCreationTime;
        @Nullable Integer weight;
        @Nullable Long filesWithResults;
        @Nullable Long errors;
        @Nullable Integer dataTables;

        Path runDir;

        /**
         * Maps each JSON property to a constructor argument, so Jackson can rebuild the final
         * fields from the stored list.
         */
        @JsonCreator
        public Run(@JsonProperty("runId") String runId,
                   @JsonProperty("recipe") String recipe,
                   @JsonProperty("recipeOptions") Map<String, Object> recipeOptions,
                   @JsonProperty("organization") String organization,
                   @JsonProperty("repositoryOrigin") String repositoryOrigin,
                   @JsonProperty("repositoryPath") String repositoryPath,
                   @JsonProperty("repositoryBranch") String repositoryBranch,
                   @JsonProperty("outcome") Outcome outcome,
                   @JsonProperty("runTime") @Nullable Duration runTime,
                   @JsonProperty("lstCreationTime") @Nullable Date lstCreationTime,
                   @JsonProperty("weight") @Nullable Integer weight,
                   @JsonProperty("filesWithResults") @Nullable Long filesWithResults,
                   @JsonProperty("errors") @Nullable Long errors,
                   @JsonProperty("dataTables") @Nullable Integer dataTables,
                   @JsonProperty("runDir") @Nullable Path runDir) {
            this.runId = runId;
            this.recipe = recipe;
            this.recipeOptions = recipeOptions;
            this.organization = organization;
            this.repositoryOrigin = repositoryOrigin;
            this.repositoryPath = repositoryPath;
            this.repositoryBranch = repositoryBranch;
            this.outcome = outcome;
            this.runTime = runTime;
            this.lstCreationTime = lstCreationTime;
            this.weight = weight;
            this.filesWithResults = filesWithResults;
            this.errors = errors;
            this.dataTables = dataTables;
            this.runDir = runDir;
        }
    }

    // Immutable like Run. buildTime, weight and totalSourceFiles feed the build metrics on every
    // insert.
    @Getter
    @With
    @FieldDefaults(makeFinal = true, level = AccessLevel.PRIVATE)
    public static class Build {
        String buildId;
        @Nullable String buildName;

        String repositoryOrigin;
        String repositoryPath;
        String repositoryBranch;

        Outcome outcome;

        Duration buildTime;
        Duration dependencyResolutionTime;

        @Nullable String mavenVersion;
        @Nullable String gradleVersion;
        @Nullable String bazelVersion;

        int totalSourceFiles;
        long weight;

        Path buildDir;

        /**
         * The property names must match the getter names that Jackson writes, or stored builds
         * will not read back.
         */
        @JsonCreator
        public Build(@JsonProperty("buildId") String buildId,
                     @JsonProperty("buildName") @Nullable String buildName,
                     @JsonProperty("repositoryOrigin") String repositoryOrigin,
                     @JsonProperty("repositoryPath") String repositoryPath,
                     @JsonProperty("repositoryBranch") String repositoryBranch,
                     @JsonProperty("outcome") Outcome outcome,
                     @JsonProperty("buildTime") Duration buildTime,
                     @JsonProperty("dependencyResolutionTime") Duration dependencyResolutionTime,
                     @JsonProperty("mavenVersion") @Nullable String mavenVersion,
                     @JsonProperty("gradleVersion") @Nullable String gradleVersion,
                     @JsonProperty("bazelVersion") @Nullable String bazelVersion,
                     @JsonProperty("totalSourceFiles") int totalSourceFiles,
                     @JsonProperty("weight") long weight,
                     @JsonProperty("buildDir") Path buildDir) {
            this.buildId = buildId;
            this.buildName = buildName;
            this.repositoryOrigin = repositoryOrigin;
            this.repositoryPath = repositoryPath;
            this.repositoryBranch = repositoryBranch;
            this.outcome = outcome;
            this.buildTime = buildTime;
            this.dependencyResolutionTime = dependencyResolutionTime;
            this.mavenVersion = mavenVersion;
            this.gradleVersion = gradleVersion;
            this.bazelVersion = bazelVersion;
            this.totalSourceFiles = totalSourceFiles;
            this.weight = weight;
            this.buildDir = buildDir;
        }
    }
}
