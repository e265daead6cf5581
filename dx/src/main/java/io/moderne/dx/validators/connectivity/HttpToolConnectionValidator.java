/*
 * Checks whether an HTTP tool configuration can reach its server, as the Bean Validation check for
 * CanConnect. isValid blocks on the reactive result of isCurrentlyValid. That method returns true
 * at once when connectivity checks are skipped. Otherwise it builds a WebClient, with SSL
 * verification turned off if configured, and picks a probe by configuration type: an AQL search
 * POST for Artifactory, or a HEAD request with an optional Authorization header. A failed probe
 * adds a custom constraint violation when a context is given, and is re-emitted as an error when
 * the context is null.
 */
package io.moderne.dx.validators.connectivity;

import io.moderne.dx.SslSupport;
import io.moderne.dx.config.ArtifactoryConfiguration;
import io.moderne.dx.config.BasicAuthHttpToolConfiguration;
import io.moderne.dx.config.HttpToolConfiguration;

import jakarta.validation.ConstraintValidator;
import jakarta.validation.ConstraintValidatorContext;

import java.time.ZoneId;
import java.time.ZonedDateTime;

import org.openrewrite.internal.lang.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.web.reactive.function.client.WebClient;
import org.springframework.web.reactive.function.client.WebClientResponseException;

import reactor.core.publisher.Mono;

public class HttpToolConnectionValidator implements ConstraintValidator<CanConnect, HttpToolConfiguration> {

    private static final Logger log = LoggerFactory.getLogger(HttpToolConnectionValidator.class);

    @Override
    public boolean isValid(HttpToolConfiguration httpToolConfiguration, @Nullable ConstraintValidatorContext context) {
        // Boolean.TRUE.equals turns an empty Mono (null from block) into false. An error emitted
        // when context is null is thrown from block to the caller.
        return Boolean.TRUE.equals(isCurrentlyValid(httpToolConfiguration, context).block());
    }

    public Mono<Boolean> isCurrentlyValid(HttpToolConfiguration httpToolConfiguration,
                          @Nullable ConstraintValidatorContext context) {
        if (httpToolConfiguration.isSkipValidateConnectivity()) {
            return Mono.just(true);
        }

        // A fresh builder is made on each call, so the SSL setting applied here only affects this
        // probe's client.
        WebClient.Builder builder = WebClient.builder();
        if (httpToolConfiguration.isSkipSsl()) {
            SslSupport.disableSslVerification(builder);
        }

        // Artifactory is tested first, so an Artifactory configuration gets the AQL probe even if
        // it would also match a later type.
        if (httpToolConfiguration instanceof ArtifactoryConfiguration artifactory) {
            return isArtifactoryValid(artifactory, context, builder);
        }

        if (httpToolConfiguration instanceof BasicAuthHttpToolConfiguration basicAuthConfiguration) {
            // Without credentials the header stays null and canConnectToUrl sends no Authorization
            // header.
            String authHeader = null;
            if (basicAuthConfiguration.hasBasicAuthCredentials()) {
                authHeader = basicAuthConfiguration.createEncodedBasicAuthHeader();
            }

            return canConnectToUrl(basicAuthConfiguration.getUrl().toString(), authHeader, context, builder);
        }

        return canConnectToUrl(httpToolConfiguration.getUrl().toString(), null, context, builder);
    }

    public Mono<Boolean> isArtifactoryValid(ArtifactoryConfiguration artifactory,
                            @Nullable ConstraintValidatorContext context, WebClient.Builder webClientBuilder) {
        WebClient client = webClientBuilder
                .baseUrl(artifactory.getUrl().toString())
                .build();
        // The query gets ".offset(0).limit(1)" appended, so at most one result is requested. Any
        // successful response maps to true and its body is discarded.
        return client.post()
                .uri("/api/search/aql")
                .contentType(MediaType.TEXT_PLAIN)
                .headers(headers -> {
                    // Basic auth is added only when both username and password are non-null, and
                    // both are trimmed before use.
                    if (artifactory.getUsername() != null && artifactory.getPassword() != null) {
                        headers.setBasicAuth(artifactory.getUsername().trim(), artifactory.getPassword().trim());
                    }
                })
                .bodyValue(artifactory.getAqlQuery(ZonedDateTime.of(1983, 12, 5, 0, 0, 0, 0,
                        ZoneId.systemDefault())) + ".offset(0).limit(1)")
                .retrieve()
                .toBodilessEntity()
                .flatMap($ -> Mono.just(true))
                .onErrorResume(e -> {
                    // Any error, including a 4xx such as 404 on the AQL endpoint, counts as a
                    // failure here. This differs from canConnectToUrl.
                    if (context != null) {
                        context.disableDefaultConstraintViolation();
                        context.buildConstraintViolationWithTemplate("Artifactory connection verification errored with " +
                                        e.getMessage() + "\nVerify configuration url, credentials, and query")
                                .addConstraintViolation();
                        return Mono.just(false);
                    }
                    return Mono.error(e);
                });
    }

    private Mono<Boolean> canConnectToUrl(String url, @Nullable String authHeader,
                            @Nullable ConstraintValidatorContext context, WebClient.Builder webClientBuilder) {
        WebClient client = webClientBuilder
                .baseUrl(url)
                .build();

        // No URI is given, so the HEAD request goes to the configured URL itself.
        return client.head()
                .headers(headers -> {
                    if (authHeader != null) {
                        headers.set(HttpHeaders.AUTHORIZATION, authHeader);
                    }
                })
                .retrieve()
                .toBodilessEntity()
                .flatMap($ -> Mono.just(true))
                .onErrorResume(e -> {
                    String message = e.getMessage();
                    // Errors with no HTTP response, such as a refused connection, keep their
                    // exception message and count as failures. For example, 404 yields true, while
                    // 401 reports its status text as a failure.
                    if (e instanceof WebClientResponseException responseException) {
                        // server errors and auth failures are reported as failures
                        if (responseException.getStatusCode().is5xxServerError() ||
                                responseException.getStatusCode().equals(HttpStatus.UNAUTHORIZED) ||
                                responseException.getStatusCode().equals(HttpStatus.FORBIDDEN)) {
                            message = responseException.getStatusText();
                        } else {
                            return Mono.just(true); // any other response status means the host was reached
                        }
                    }

                    // With a context, the default message is swapped for one that carries the
                    // error text, and the result is false.
                    if (context != null) {
                        context.disableDefaultConstraintViolation();
                        context.buildConstraintViolationWithTemplate("Connection verification errored with " +
                                        message + "\n\tVerify configuration url and credentials.")
                                .addConstraintViolation();
                        return Mono.just(false);
                    }
                    return Mono.error(e);
                });
    }
}
