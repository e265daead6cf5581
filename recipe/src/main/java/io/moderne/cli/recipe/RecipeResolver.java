/*
 * Resolves a recipe artifact and its runtime dependencies from Maven repositories and turns them
 * into an installable recipe jar. resolve first parses a one-off pom that declares the requested
 * coordinates, which makes OpenRewrite's Maven machinery fetch every pom while a listener logs
 * each repository, failure and success and forwards them to the caller's callbacks. Once the pom
 * tree resolves, the private resolve overload downloads each runtime jar into a local cache. The
 * jar paths then feed a RecipeClassLoader and the marketplace's Environment, whose recipe list is
 * packaged with the loader and the resolved coordinates.
 */
package io.moderne.cli.recipe;

import io.moderne.cli.config.ArtifactRepository;
import io.moderne.cli.config.ConfigurationDirectory;
import io.moderne.cli.http.UnirestHttpSender;
import io.moderne.cli.utils.LogUtils;
import io.moderne.recipe.RecipeClassLoader;

import java.io.PrintWriter;
import java.net.URL;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.openrewrite.HttpSenderExecutionContextView;
import org.openrewrite.InMemoryExecutionContext;
import org.openrewrite.config.Environment;
import org.openrewrite.internal.lang.Nullable;
import org.openrewrite.ipc.http.HttpSender;
import org.openrewrite.maven.MavenDownloadingExceptions;
import org.openrewrite.maven.MavenExecutionContextView;
import org.openrewrite.maven.MavenParser;
import org.openrewrite.maven.MavenSettings;
import org.openrewrite.maven.cache.LocalMavenArtifactCache;
import org.openrewrite.maven.cache.MavenArtifactCache;
import org.openrewrite.maven.tree.GroupArtifactVersion;
import org.openrewrite.maven.tree.MavenRepository;
import org.openrewrite.maven.tree.MavenResolutionResult;
import org.openrewrite.maven.tree.Pom;
import org.openrewrite.maven.tree.ResolutionEventListener;
import org.openrewrite.maven.tree.ResolvedDependency;
import org.openrewrite.maven.tree.ResolvedGroupArtifactVersion;
import org.openrewrite.maven.tree.ResolvedPom;
import org.openrewrite.maven.tree.Scope;
import org.openrewrite.maven.utilities.MavenArtifactDownloader;
import org.openrewrite.polyglot.RemoteException;

import static java.util.Objects.requireNonNull;

public final class RecipeResolver {
    /**
     * Socket timeout for the sender that fetches jars; pom requests use a sender without this
     * override.
     */
    private static final Duration ARTIFACT_DOWNLOAD_TIMEOUT = Duration.ofMinutes(15);

    /**
     * Download and install a recipe jar. Both the recipe jar itself, and its runtime dependencies.
     *
     * @param recipeGav                   The group id, artifact id, and version of the recipe jar to download and install.
     * @param artifactRepository          The repository to download the artifact from.
     * @param skipSsl                     If true, skip SSL validation.
     * @param isEnableDefaultRemoteRepositories If true, also use the default remote repositories.
     * @param onDownloadComplete          A gav is passed to this method when download completes. Called 0+ times, once for each dependency.
     * @param onDownloadFailure           A gav is passed to this method when download failed. Called 0+ times, once for each dependency.
     * @return An installable recipe jar.
     */
    public static InstallableRecipeJar resolve(
            GroupArtifactVersion recipeGav,
            ArtifactRepository artifactRepository,
            PrintWriter log,
            boolean skipSsl,
            boolean isEnableDefaultRemoteRepositories,
            RecipeMarketplace recipeMarketplace,
            @Nullable Consumer<ResolvedGroupArtifactVersion> onDownloadComplete,
            @Nullable BiConsumer<GroupArtifactVersion, List<String>> onDownloadFailure) throws Throwable {
        // Settings come from the configured repository; the flag decides whether default remote
        // repositories are added alongside it.
        MavenSettings mavenSettings = artifactRepository.toMavenSettings(isEnableDefaultRemoteRepositories);

        // rewrite-java is resolved together with rewrite-java-17 of the same version
        boolean isRewriteJava = "org.openrewrite".equals(recipeGav.getGroupId()) && recipeGav.getArtifactId().equals("rewrite-java");

        log.println("Resolving recipe jar " + recipeGav.getGroupId() + ":" + recipeGav.getArtifactId() + ":" + recipeGav.getVersion());

        logSslStatus(artifactRepository.getUrl(), artifactRepository.isSkipSsl(), log);
        log.flush();

        // Two senders share the SSL setting: the plain one for poms, and a long-timeout one that
        // the context uses for large files and that the jar download loop reuses.
        HttpSender httpSender = new UnirestHttpSender(skipSsl);
        HttpSender largeFileHttpSender = new UnirestHttpSender(skipSsl).withSocketTimeout(ARTIFACT_DOWNLOAD_TIMEOUT);

        // Errors collected here are only consulted when pom resolution yields no dependencies;
        // otherwise they stay logged but ignored.
        List<Throwable> downloadErrors = new ArrayList<>();
        // Every error the context reports is both logged with its stack trace and collected, so
        // the final failure can carry the first real cause.
        MavenExecutionContextView ctx = MavenExecutionContextView.view(HttpSenderExecutionContextView.view(new InMemoryExecutionContext(t -> {
                    LogUtils.logStackTrace(log, "Failed to resolve one or more recipe dependencies", t);
                    downloadErrors.add(t);
                })).setHttpSender(httpSender)
                .setLargeFileHttpSender(largeFileHttpSender))
                // Maven Central is only added when default remote repositories are enabled
                .setAddCentralRepository(isEnableDefaultRemoteRepositories)
                .setAddLocalRepository(true)
                .setResolutionListener(new ResolutionEventListener() {
                    // Listener-local set so each repository is printed once, even when resolution
                    // reports it for many poms.
                    final Set<MavenRepository> seenRepositories = new HashSet<>();

                    @Override
                    public void repository(MavenRepository mavenRepository, @Nullable ResolvedPom containing) {
                        if (seenRepositories.add(mavenRepository)) {
                            log.printf("  Repository %s%n", mavenRepository.getUri());
                            if (mavenRepository.getUsername() != null) {
                                log.printf("    username: %s%n", mavenRepository.getUsername());
                            }
                            log.flush();
                        }
                    }

                    @Override
                    public void downloadError(GroupArtifactVersion gav, List<String> uris, @Nullable Pom containing) {
                        // Each tried URI goes on its own indented line, so a failure across three
                        // repositories prints three lines under the heading.
                        String tried = uris.stream().map(uri -> "    " + uri).collect(Collectors.joining("\n"));
                        log.printf("  Failed to download pom for %s from any of:%n", gav);
                        log.println(tried);
                        log.flush();

                        if (onDownloadFailure != null) {
                            onDownloadFailure.accept(gav, uris);
                        }
                    }

                    @Override
                    public void downloadSuccess(ResolvedGroupArtifactVersion gav, @Nullable ResolvedPom containing) {
                        if (gav.getRepository() != null) {
                            log.printf("  Downloaded pom for %s from repository %s%n", gav, gav.getRepository());
                        } else {
                            log.printf("  Downloaded pom for %s%n", gav);
                        }
                        log.flush();

                        if (onDownloadComplete != null) {
                            onDownloadComplete.accept(gav);
                        }
                    }
                })
                .setMavenSettings(mavenSettings);

        // The recipe is the first declared dependency, which is what the get(0) lookup after
        // resolution relies on. For org.openrewrite:rewrite-java at version V, a second dependency
        // rewrite-java-17 at the same version V is added so both resolve in one tree.
        MavenResolutionResult mavenModel = MavenParser.builder().build().parse(ctx, "<project>" +
                        "    <groupId>io.moderne</groupId>" +
                        "    <artifactId>recipe-downloader</artifactId>" +
                        "    <version>1</version>" +
                        "    <dependencies>" +
                        "        <dependency>" +
                        "            <groupId>" + recipeGav.getGroupId() + "</groupId>" +
                        "            <artifactId>" + recipeGav.getArtifactId() + "</artifactId>" +
                        "            <version>" + recipeGav.getVersion() + "</version>" +
                        "        </dependency>" +
                        (isRewriteJava ?
                                "<dependency>" +
                                "    <groupId>org.openrewrite</groupId>" +
                                "    <artifactId>rewrite-java-17</artifactId>" +
                                "    <version>" + recipeGav.getVersion() + "</version>" +
                                "</dependency>" :
                                "") +
                        "    </dependencies>" +
                        "</project>")
                .findFirst()
                .flatMap(sf -> sf.getMarkers().findFirst(MavenResolutionResult.class))
                .filter(mrr -> !mrr.getDependencies().isEmpty())
                .orElseThrow(() -> {
                    // No usable result: the first collected error is thrown, with a
                    // MavenDownloadingExceptions unwrapped to its first inner exception; with
                    // nothing collected, a generic RemoteException is raised instead.
                    Throwable t;
                    if (!downloadErrors.isEmpty()) {
                        t = downloadErrors.get(0);
                        if (t instanceof MavenDownloadingExceptions) {
                            t = ((MavenDownloadingExceptions) t).getExceptions().get(0);
                        }
                    } else {
                        t = RemoteException.builder("Failed to resolve recipe dependencies").build();
                    }
                    return t;
                });

        // Only reached when at least one dependency resolved.
        log.println("All poms resolved, downloading jars.");

        // Jars are fetched with the long-timeout sender and the same Maven settings used for the
        // poms.
        List<Path> artifacts = resolve(largeFileHttpSender, mavenModel, mavenSettings, log);
        RecipeClassLoader classLoader = new RecipeClassLoader(artifacts);
        // The environment is keyed by the requested coordinates with no repository and a null
        // final field, not by the resolved ones.
        Environment environment = recipeMarketplace.environment(
                new ResolvedGroupArtifactVersion(
                        null,
                        requireNonNull(recipeGav.getGroupId()),
                        recipeGav.getArtifactId(),
                        requireNonNull(recipeGav.getVersion()),
                        null),
                artifacts,
                classLoader);

        // Looks up the recipe's own resolved coordinates through the first requested dependency;
        // requireNonNull fails if resolution lost it.
        ResolvedGroupArtifactVersion resolvedRecipeGav = requireNonNull(mavenModel.getResolvedDependency(mavenModel.getPom().getRequestedDependencies().get(0))).getGav();
        return new InstallableRecipeJar(
                environment.listRecipes(),
                classLoader,
                resolvedRecipeGav,
                recipeGav.getVersion());
    }

    /**
     * Only https URLs produce output; for any other protocol the method returns before writing or
     * flushing anything.
     */
    static void logSslStatus(URL url, boolean skipSsl, PrintWriter log) {
        if (!"https".equals(url.getProtocol())) {
            // SSL status only relevant for https urls
            return;
        }

        if (skipSsl) {
            log.println("Skipping SSL certificate validation");
        } else {
            // Reads the standard JSSE system properties; a configured trust store path takes
            // precedence in the message over a type alone.
            final String trustStorePath = System.getProperty("javax.net.ssl.trustStore");
            final String trustStoreType = System.getProperty("javax.net.ssl.trustStoreType");

            // With neither property set, the user is pointed to the two CLI options that avoid SSL
            // failures.
            if (trustStorePath == null) {
                if (trustStoreType == null) {
                    log.println("SSL certificate validation is enabled but no trust store file or type has been set.");
                    log.println("If you encounter SSL errors either:");
                    log.println("  - Use \"mod config recipes artifacts\" with \"--skip-ssl\" to bypass verification.");
                    log.println("  - Use \"mod config http trust-store\" to configure a trust store.");
                } else {
                    log.println("SSL certificate validation enabled with trust store type: " + trustStoreType);
                }
            } else {
                log.println("SSL certificate validation enabled with trust store: " + trustStorePath);
            }
        }

        log.flush();
    }

    /**
     * Downloads every runtime-scope dependency in the order the resolution result lists them and
     * returns the local paths of those that produced a file. The first failing artifact stops the
     * whole loop, so the list is either complete or an exception is thrown.
     */
    private static List<Path> resolve(HttpSender artifactDownloadingHttpSender, MavenResolutionResult mavenModel, @Nullable MavenSettings mavenSettings, PrintWriter log) throws Throwable {
        // Jars are cached under the maven-cache folder of the .moderne configuration directory, so
        // later resolutions can reuse them.
        MavenArtifactCache artifactCache = new LocalMavenArtifactCache(ConfigurationDirectory.dotModerne().resolve("maven-cache"));
        List<Throwable> downloadErrors = new ArrayList<>();
        // The downloader reports failures through this callback rather than throwing, so the list
        // is inspected after each call.
        MavenArtifactDownloader artifactDownloader = new MavenArtifactDownloader(artifactCache, mavenSettings, artifactDownloadingHttpSender, downloadErrors::add);

        List<Path> results = new ArrayList<>();
        for (ResolvedDependency resolvedDependency : mavenModel.getDependencies().get(Scope.Runtime)) {
            // A recipe that depends on the CLI itself aborts installation; this check sits outside
            // the try, so it propagates without the per-jar stack trace log.
            if ("io.moderne".equals(resolvedDependency.getGroupId()) && "moderne-cli".equals(resolvedDependency.getArtifactId())) {
                throw new IllegalStateException("The recipe module erroneously takes a dependency on moderne-cli. Remove io.moderne:moderne-cli from your recipe module's dependencies and republish it.");
            }

            try {
                log.printf("  Downloading jar %s from %s%n", resolvedDependency.getGav(), resolvedDependency.getGav().getRepository());
                // Cleared before each download so only errors from this artifact make it fail.
                downloadErrors.clear();
                Path path = artifactDownloader.downloadArtifact(resolvedDependency);

                if (!downloadErrors.isEmpty()) {
                    // Turns the first reported download error into an exception, which the catch
                    // below logs and rethrows.
                    throw downloadErrors.get(0);
                }

                // A null path adds nothing to the results and is not treated as an error.
                if (path != null) {
                    log.printf("  Downloaded jar %s to %s%n", resolvedDependency.getGav(), path);
                    results.add(path);
                }
            } catch (Throwable t) {
                LogUtils.logStackTrace(log, String.format("Failed to download jar %s from %s", resolvedDependency.getGav(), resolvedDependency.getGav().getRepository()), t);

                // Rethrow the runtime cause directly when there is one
                if (t.getCause() instanceof RuntimeException) {
                    throw (RuntimeException) t.getCause();
                }
                throw t;
            }
        }
        return results;
    }
}
