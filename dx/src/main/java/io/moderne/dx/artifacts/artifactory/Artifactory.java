/*
 * Lists AST and LST jars held in an Artifactory instance and downloads a chosen one to a temporary
 * file. Listing posts the configured AQL query with an offset and a limit of 10000, and keeps
 * requesting pages until a page's limit and total differ. It then flattens the items, keeps names
 * containing -ast.jar or -lst.jar, and maps each to an AstArtifact with its repo/path/name
 * location and modified time. Downloading streams an authenticated GET body into a fresh temp
 * file, rejects an empty result and deletes the file on any error.
 */
package io.moderne.dx.artifacts.artifactory;

import io.moderne.dx.artifacts.ArtifactSourceRepository;
import io.moderne.dx.artifacts.AstArtifact;
import io.moderne.dx.config.ArtifactoryConfiguration;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.Base64;

import lombok.extern.slf4j.Slf4j;

import org.openrewrite.internal.lang.Nullable;
import org.springframework.core.io.buffer.DataBuffer;
import org.springframework.core.io.buffer.DataBufferUtils;
import org.springframework.http.HttpStatusCode;
import org.springframework.http.MediaType;
import org.springframework.web.reactive.function.client.WebClient;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;
import reactor.core.scheduler.Scheduler;

@Slf4j
public class Artifactory extends ArtifactSourceRepository {
    private final ArtifactoryConfiguration configuration;
    private final WebClient webClient;

    /**
     * The scheduler goes to the superclass; the WebClient is built once here and reused for every
     * query and download.
     */
    public Artifactory(ArtifactoryConfiguration configuration, Scheduler astDownloader, WebClient.Builder webClientBuilder) {
        super(astDownloader);
        this.configuration = configuration;
        this.webClient = webClientBuilder.build();
    }

    @Override
    public URL getUrl() {
        return configuration.getUrl();
    }

    @Override
    public URI getUri() {
        return configuration.getUri();
    }

    @Override
    public boolean isAstSource() {
        return configuration.isAstSource();
    }

    @Override
    public Flux<AstArtifact> listAstArtifacts(@Nullable ZonedDateTime since) {
        // A repository not configured as an AST source yields an empty stream without any HTTP
        // call.
        if (!configuration.isAstSource()) {
            return Flux.empty();
        } else {
            // With no since time, a fixed early date makes the query cover every artifact;
            // otherwise the cutoff is moved back two hours, so a since of 12:00 queries from 10:00
            // and items modified shortly before since are requested again.
            ZonedDateTime newestAst = since == null ?
                    ZonedDateTime.of(1983, 12, 5, 0, 0, 0, 0,
                            ZoneId.systemDefault()) :
                    since.minusHours(2);

            // The first fetch passes no previous page, so it starts at offset 0; expand feeds each
            // emitted page back in to decide whether to fetch the next one.
            return fetchPage(configuration, newestAst, null)
                    .expand(page -> {
                        // if the number of results and requested batch size are not equal,
                        // then we don't need to fetch another page
                        if (page.getRange().getLimit() != page.getRange().getTotal()) {
                            return Mono.empty();
                        }
                        // The next page starts where the previous page's end position left off.
                        return fetchPage(configuration, newestAst, page);
                    })
                    .map(AqlSearchResultsPage::getResults)
                    .flatMap(Flux::fromIterable)
                    .filter(item -> item.getName().contains("-ast.jar") ||
                            item.getName().contains("-lst.jar"))
                    .map(item -> {
                        try {
                            // The location joins repo, path and name with slashes, and the item's
                            // modified timestamp is stored as epoch milliseconds.
                            return new AstArtifact(
                                    configuration.getUrl().toURI(),
                                    item.getRepo() + "/" + item.getPath() + "/" + item.getName(),
                                    item.getModified().toInstant().toEpochMilli()
                            );
                        } catch (URISyntaxException e) {
                            // Throwing here terminates the whole listing Flux with this error.
                            throw new RuntimeException(e);
                        }
                    });
        }
    }

    /**
     * Builds the request body by appending paging to the configured query: a previous page ending
     * at 10000 gives ".offset(10000).limit(10000)", and no previous page gives
     * ".offset(0).limit(10000)".
     */
    private Mono<AqlSearchResultsPage> fetchPage(ArtifactoryConfiguration artifactory, ZonedDateTime newestAst,
                                                 @Nullable AqlSearchResultsPage lastPage) {
        // Only checked when JVM assertions are enabled.
        assert artifactory.getAstQueryFilters() != null;

        return webClient.post()
                .uri(artifactory.getUrl() + "/api/search/aql")
                .contentType(MediaType.TEXT_PLAIN)
                .header("Authorization", "Basic " + Base64.getEncoder().encodeToString(
                        (artifactory.getUsername() + ":" + artifactory.getPassword()).getBytes(StandardCharsets.UTF_8)
                ))
                .bodyValue(
                        artifactory.getAqlQuery(newestAst) +
                                ".offset(" +
                                (lastPage == null ? 0 : lastPage.getRange().getEndPos()) +
                                ").limit(10000)"
                )
                .retrieve()
                .onStatus(HttpStatusCode::isError, response -> {
                    // An empty error body becomes an empty string so the flatMap still runs and
                    // the error is always raised after logging.
                    return response.bodyToMono(String.class)
                            .defaultIfEmpty("")
                            .flatMap(body -> {
                                log.error(body);
                                return Mono.error(new RuntimeException("Failed to query artifactory for LSTs: " + response.statusCode()));
                            });
                })
                .bodyToMono(AqlSearchResultsPage.class);
    }

    /**
     * Each subscription creates its own temp file, writes the download into it, and hands back the
     * path only after the write has finished.
     */
    @Override
    protected Mono<Path> downloadAstAsFileInternal(AstArtifact astArtifact) {
        //noinspection DataFlowIssue
        return Mono.fromCallable(() -> {
                    try {
                        return Files.createTempFile("ast", ".jar");
                    } catch (IOException e) {
                        throw new UncheckedIOException(e);
                    }
                })
                .flatMap(path -> DataBufferUtils
                        .write(this.downloadAst(configuration, astArtifact.location()), path)
                        .then(Mono.fromCallable(() -> {
                            // Runs after the write completes, so the length reflects the whole
                            // downloaded body.
                            if (path.toFile().length() == 0) {
                                throw new RuntimeException("LST file length is zero for " + astArtifact.location());
                            }
                            return path;
                        }))
                        .doOnError(throwable -> {
                            log.error("Error downloading LST {}", astArtifact.location(), throwable);
                            // Removes the partial or empty temp file whether the write or the
                            // length check failed; the delete result is not checked.
                            path.toFile().delete();
                        }));
    }

    /**
     * The URI template is passed through a builder that replaces the path with the configured
     * URL's path plus the location, so a base path /artifactory and location libs/a/x-ast.jar
     * request /artifactory/libs/a/x-ast.jar.
     */
    private Flux<DataBuffer> downloadAst(ArtifactoryConfiguration artifactory, String astArtifactLocation) {
        return webClient
                .get()
                .uri(artifactory.getUrl() + "/{download}", builder -> builder
                        .replacePath(artifactory.getUrl().getPath() + "/" + astArtifactLocation)
                        .build())
                .header("Authorization", "Basic " + Base64.getEncoder().encodeToString(
                        (artifactory.getUsername().trim() + ":" + artifactory.getPassword().trim()).getBytes(StandardCharsets.UTF_8)
                ))
                .retrieve()
                .onStatus(HttpStatusCode::isError, response -> response
                        .bodyToMono(String.class)
                        .flatMap(body -> {
                            // The raw error body is logged before the stream fails with the status
                            // code.
                            log.error("WebClient error downloading LST. Response body: {}", body);
                            return Mono.error(new RuntimeException(
                                    "Failed to download artifact " + astArtifactLocation +
                                            " with status " + response.statusCode()));
                        })
                )
                .toEntityFlux(DataBuffer.class)
                .flatMapMany(responseEntity -> {
                    // A Content-Length of 0 or a null body fails the download; an absent length
                    // header (reported as -1) lets the body through.
                    if (responseEntity.getHeaders().getContentLength() != 0 && responseEntity.getBody() != null) {
                        return responseEntity.getBody();
                    } else {
                        return Flux.error(new IllegalStateException("Artifactory returned no content for " +
                                astArtifactLocation + " with status " + responseEntity.getStatusCode()));
                    }
                });
    }
}
