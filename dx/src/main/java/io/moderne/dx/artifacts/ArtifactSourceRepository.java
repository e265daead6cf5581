/*
 * Base for artifact sources that list AST artifacts and turn one into a description of the
 * repository build it came from. Subclasses supply the URL and URI, the AST-source flag, listing,
 * and downloading to a local file. This class wraps the download with scheduling and timing.
 * describeAst opens the downloaded file as a jar, reads its scm.properties and deletes the file
 * afterwards. Blocking work runs on the scheduler passed to the constructor.
 */
package io.moderne.dx.artifacts;

import io.micrometer.core.instrument.Counter;
import io.micrometer.core.instrument.Metrics;
import io.micrometer.core.instrument.Timer;
import io.moderne.RepositoryInput;
import io.moderne.metrics.ReactorMetrics;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URI;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.ZonedDateTime;
import java.util.Properties;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;

import org.openrewrite.internal.MetricsHelper;
import org.openrewrite.internal.StringUtils;
import org.openrewrite.internal.lang.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;
import reactor.core.scheduler.Scheduler;

@SuppressWarnings({"ReactiveStreamsUnusedPublisher", "unused"})
public abstract class ArtifactSourceRepository {
    private static final Logger log = LoggerFactory.getLogger(ArtifactSourceRepository.class);

    // Counts artifacts whose scm.properties lacks a buildId; these fall back to the changeset.
    private static final Counter astsWithoutBuildId = Metrics.counter("moderne.dx.ast.no.build.id");

    protected final Scheduler astDownloader;

    protected ArtifactSourceRepository(Scheduler astDownloader) {
        this.astDownloader = astDownloader;
    }

    public abstract URL getUrl();

    public abstract URI getUri();

    public abstract boolean isAstSource();

    // Switches to the download scheduler before the blocking download and again after it, so
    // downstream work such as opening the jar also runs off the caller's thread.
    public Mono<Path> downloadAstAsFile(Mono<AstArtifact> astArtifact) {
        return astArtifact
                .publishOn(astDownloader)
                .flatMap(this::downloadAstAsFileInternal)
                .transform(ReactorMetrics.recordMonoMetrics(Timer.start(), Timer.builder("moderne.dx.ast.download")))
                .publishOn(astDownloader);
    }

    protected abstract Mono<Path> downloadAstAsFileInternal(AstArtifact artifact);

    public abstract Flux<AstArtifact> listAstArtifacts(@Nullable ZonedDateTime modifiedSince);

    public Mono<DescribeAstArtifactResult> describeAst(Mono<AstArtifact> astArtifact) {
        // One sample times download and parsing together and is stopped with success or error
        // tags.
        Timer.Sample sample = Timer.start();
        Timer.Builder timer = Timer.builder("moderne.dx.ast.describe");

        // zipWith subscribes to astArtifact a second time to pair the artifact with its file, so
        // the given Mono must yield the same artifact on each subscription, as Mono.just does.
        return downloadAstAsFile(astArtifact).zipWith(astArtifact, (file, artifact) -> {
            try (JarFile jarFile = new JarFile(file.toFile())) {
                ZipEntry entry = jarFile.getEntry("scm.properties");
                // A missing entry surfaces as an error to the caller; the finally block still
                // deletes the file.
                if (entry == null) {
                    RuntimeException e = new IllegalStateException("No scm.properties found in AST artifact " + artifact.location());
                    sample.stop(MetricsHelper.errorTags(timer, e).register(Metrics.globalRegistry));
                    throw e;
                }

                try (InputStream is = jarFile.getInputStream(entry)) {
                    Properties scmProperties = new Properties();
                    scmProperties.load(is);

                    String buildId = scmProperties.getProperty("buildId");
                    // Example: an absent or empty buildId with change=abc123 yields buildId
                    // abc123.
                    if (StringUtils.isNullOrEmpty(buildId)) {
                        astsWithoutBuildId.increment();
                        buildId = scmProperties.getProperty("change");
                    }

                    var describeResult = new DescribeAstArtifactResult(
                            new RepositoryInput(scmProperties.getProperty("origin"),
                                    scmProperties.getProperty("path"),
                                    scmProperties.getProperty("branch")),
                            scmProperties.getProperty("cloneUrl"),
                            scmProperties.getProperty("change"),
                            buildId,
                            scmProperties.containsKey("weight") ?
                                    Long.parseLong(scmProperties.getProperty("weight")) :
                                    null,
                            scmProperties.getProperty("buildPluginName"),
                            scmProperties.getProperty("buildPluginVersion")
                    );
                    sample.stop(MetricsHelper.successTags(timer.tag("repository.url", artifact.artifactRepositoryUrl().toString())).register(Metrics.globalRegistry));
                    return describeResult;
                }
            } catch (IOException e) {
                sample.stop(MetricsHelper.errorTags(timer.tag("repository.url", artifact.artifactRepositoryUrl().toString()), e).register(Metrics.globalRegistry));
                throw new UncheckedIOException(e);
            } finally {
                // Runs whether parsing succeeded or failed. A failed delete is only logged and
                // leaves the file on disk.
                try {
                    Files.delete(file);
                } catch (IOException e) {
                    log.warn("Unable to delete LST file from disk. This may cause disk space to be exhausted.", e);
                }
            }
        });
    }
}
