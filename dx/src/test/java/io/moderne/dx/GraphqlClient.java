/*
 * Wraps a WebTestClient for GraphQL POSTs, with helpers for the data, the first error and polling.
 */
package io.moderne.dx;

import com.fasterxml.jackson.databind.JsonNode;

import java.time.Duration;
import java.util.Map;
import java.util.function.Predicate;

import org.springframework.test.web.reactive.server.WebTestClient;

import static org.assertj.core.api.Assertions.assertThat;

/**
 * Posts GraphQL queries to the running service.
 */
public record GraphqlClient(WebTestClient client) {

    /**
     * headers alternate name and value, so an odd count makes headers[i + 1] throw. HTTP 200 is
     * expected even when the response carries GraphQL errors.
     */
    public JsonNode query(String query, String... headers) {
        return client.post().uri("/graphql")
                .headers(h -> {
                    for (int i = 0; i < headers.length; i += 2) {
                        h.add(headers[i], headers[i + 1]);
                    }
                })
                .bodyValue(Map.of("query", query))
                .exchange()
                .expectStatus().isOk()
                .expectBody(JsonNode.class)
                .returnResult().getResponseBody();
    }

    /**
     * Fails, with the full response as the message, if any error is present.
     */
    public JsonNode data(String query, String... headers) {
        JsonNode response = query(query, headers);
        assertThat(response.path("errors").isMissingNode()).as(response.toString()).isTrue();
        return response.get("data");
    }

    public String error(String query, String... headers) {
        return query(query, headers).path("errors").path(0).path("message").asText();
    }

    /**
     * Polls every 250 ms for up to 60 seconds and returns the last data even if until never held,
     * so callers must still assert. Every poll also fails on GraphQL errors.
     */
    public JsonNode await(String query, Predicate<JsonNode> until) throws InterruptedException {
        long deadline = System.nanoTime() + Duration.ofSeconds(60).toNanos();
        JsonNode data = data(query);
        while (!until.test(data) && System.nanoTime() < deadline) {
            Thread.sleep(250);
            data = data(query);
        }
        return data;
    }
}
