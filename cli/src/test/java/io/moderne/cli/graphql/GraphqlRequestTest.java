/*
 * Runs GraphqlRequest against an in-process HTTP server whose answer depends on the request path:
 * 401 for unauthorized, 502 with HTML for down, a GraphQL errors body for errors, and otherwise a
 * data body. Each request's body, URI and Authorization header are captured so the tests can check
 * what was sent, including how the request renders as a curl command.
 */
package io.moderne.cli.graphql;

import com.sun.net.httpserver.HttpServer;

import io.moderne.cli.CommandException;
import io.moderne.cli.config.Tenant;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

class GraphqlRequestTest {
    HttpServer server;
    Tenant tenant;
    /**
     * Atomic references carry values from the server's handler thread to the test thread.
     */
    final AtomicReference<String> requestBody = new AtomicReference<>();
    final AtomicReference<String> requestUri = new AtomicReference<>();
    final AtomicReference<String> authorization = new AtomicReference<>();

    @BeforeEach
    void start() throws Exception {
        // Port 0 lets the system pick a free port, which is read back below to build the tenant's
        // URLs.
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", exchange -> {
            requestBody.set(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            requestUri.set(exchange.getRequestURI().toString());
            authorization.set(exchange.getRequestHeaders().getFirst("Authorization"));
            String path = exchange.getRequestURI().getPath();
            // unauthorized is checked before down; a path with neither word gets 200.
            int status = path.contains("unauthorized") ? 401 : path.contains("down") ? 502 : 200;
            String body = path.contains("down") ? "<html>Bad Gateway</html>" : path.contains("errors") ?
                    "{\"errors\":[{\"message\":\"Field 'nope' is undefined\"}]}" :
                    "{\"data\":{\"me\":{\"name\":\"Ada\",\"roles\":[\"admin\"]}}}";
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(status, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        URI host = URI.create("http://localhost:" + server.getAddress().getPort());
        // Both the app and API hosts point to this server, and the token is the full Authorization
        // header value.
        tenant = new Tenant(host.toURL(), host.toURL(), "Bearer t0k3n", false);
    }

    @AfterEach
    void stop() {
        server.stop(0);
    }

    /**
     * Public fields let the JSON data map onto this class in responseAs.
     */
    public static class Me {
        public String name;
        public List<String> roles;
    }

    @Test
    void postsQueryAndMapsFirstDataValue() {
        GraphqlRequest request = new GraphqlRequest("query($id: ID) {\n  me(id: $id) { name roles }\n}", "{\"id\": \"1\"}", tenant);

        // response returns the first value under data, here the me object, as a map.
        Map<String, Object> me = request.response();
        assertThat(me).containsEntry("name", "Ada");
        assertThat(request.responseAs(Me.class).roles).containsExactly("admin");
        // The variables JSON is placed into the request body as given.
        assertThat(requestBody.get()).contains("\"variables\": {\"id\": \"1\"}").contains("me(id: $id)");
        assertThat(authorization.get()).isEqualTo("Bearer t0k3n");
        // Without the token, the curl string shows a placeholder, and the default endpoint is
        // /graphql.
        assertThat(request.toCurlString(false)).contains("Bearer <INSERT_TOKEN>").endsWith("/graphql ");
    }

    @Test
    void otherEndpointWithQueryParameters() {
        GraphqlRequest request = new GraphqlRequest("{ me { name } }", "", tenant)
                .setEndpoint("custom/graphql", Map.of("tenant", "x"));

        assertThat(request.<Map<String, Object>>response()).containsEntry("name", "Ada");
        // setEndpoint replaces the /graphql path and adds the parameters as a query string.
        assertThat(requestUri.get()).isEqualTo("/custom/graphql?tenant=x");
        // Passing true puts the real token into the curl string.
        assertThat(request.toCurlString(true)).contains("Bearer t0k3n").contains("/custom/graphql?tenant=x");
    }

    @Test
    void unauthorizedIsAnInvalidToken() {
        GraphqlRequest request = new GraphqlRequest("{ me { name } }", "", tenant).setEndpoint("/unauthorized", Map.of());
        // A 401 becomes a CommandException about the token rather than an HTTP failure.
        assertThatThrownBy(request::response)
                .isInstanceOf(CommandException.class)
                .hasMessage("Invalid API Token");
    }

    @Test
    void graphqlErrorsCarryReproductionHints() {
        GraphqlRequest request = new GraphqlRequest("{ nope }", "", tenant).setEndpoint("/errors", Map.of());
        assertThatThrownBy(request::response)
                .isInstanceOfSatisfying(CommandException.class, e -> {
                    assertThat(e.getMessage()).contains("GraphQL errors").contains(" - Field 'nope' is undefined");
                    // The second of the two suggestions is a curl command carrying the real token,
                    // so the call can be reproduced.
                    assertThat(e.getFixSuggestions()).hasSize(2);
                    assertThat(e.getFixSuggestions().get(1)).contains("curl").contains("Authorization: Bearer t0k3n");
                });
    }

    @Test
    void failureWithoutGraphqlBodyIsAnError() {
        GraphqlRequest request = new GraphqlRequest("{ me { name } }", "", tenant).setEndpoint("/down", Map.of());
        // A non-JSON 502 reply is reported with its status and raw body.
        assertThatThrownBy(request::response)
                .isInstanceOf(CommandException.class)
                .hasMessageContaining("HTTP 502").hasMessageContaining("<html>Bad Gateway</html>");
    }
}
