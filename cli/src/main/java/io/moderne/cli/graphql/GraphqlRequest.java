/*
 * Sends a GraphQL query as a JSON POST to the tenant's API host and turns the reply into a plain
 * value or a CommandException. The constructors fix the query, variables, tenant and optional auth
 * email. setEndpoint can then swap the default /graphql path and empty query parameters before
 * response() is called. response() does the HTTP call and unwraps the first entry of the data
 * object. responseValues and responseAs build on it, while fatalException and toCurlString reuse
 * the same body builder and getUrl to show how to replay the request.
 */
package io.moderne.cli.graphql;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.MapperFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.cfg.ConstructorDetector;
import com.fasterxml.jackson.databind.json.JsonMapper;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;
import com.fasterxml.jackson.module.paramnames.ParameterNamesModule;

import io.moderne.cli.CommandException;
import io.moderne.cli.ModerneColors;
import io.moderne.cli.config.Tenant;
import io.moderne.cli.utils.HttpUtils;

import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;
import java.util.function.Function;
import java.util.stream.Collectors;

import kong.unirest.GenericType;
import kong.unirest.HttpResponse;
import kong.unirest.RequestBodyEntity;
import kong.unirest.Unirest;

import org.fusesource.jansi.Ansi;
import org.intellij.lang.annotations.Language;
import org.openrewrite.internal.lang.Nullable;

public class GraphqlRequest {
    /**
     * Used only by responseAs. It matches property names without regard to case, ignores unknown
     * JSON properties, binds constructors by property name and understands java.time types.
     */
    private static final ObjectMapper OBJECT_MAPPER = JsonMapper.builder()
            .constructorDetector(ConstructorDetector.USE_PROPERTIES_BASED)
            .enable(MapperFeature.ACCEPT_CASE_INSENSITIVE_PROPERTIES)
            .build()
            .registerModules(new JavaTimeModule(), new ParameterNamesModule())
            .disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);

    @Language("graphql")
    private final String query;

    private final String variables;

    private final Tenant tenant;

    @Nullable
    private final String authEmail;

    /**
     * These defaults are used unless setEndpoint replaces them; getUrl and response() both read
     * them.
     */
    private String endpoint = "/graphql";
    private Map<String, Object> queryParams = Collections.emptyMap();
    public GraphqlRequest(@Language("graphql") String query, String variables, Tenant tenant) {
        this(query, variables, tenant, null);
    }
    public GraphqlRequest(@Language("graphql") String query, String variables, Tenant tenant, @Nullable String authEmail) {
        this.query = query;
        this.variables = variables;
        this.tenant = tenant;
        this.authEmail = authEmail;
    }

    /**
     * Maps each element of the unwrapped list with the given function, and returns an empty list
     * rather than null when there is no result.
     */
    public <U, R> List<R> responseValues(Function<Map<String, U>, R> map) {
        List<Map<String, U>> responseValues = this.responseValues();
        if (responseValues == null) {
            return Collections.emptyList();
        }

        return responseValues.stream().map(map).collect(Collectors.toList());
    }

    /**
     * The element type R is not checked here; the list comes straight from the unchecked cast in
     * response().
     */
    public @Nullable
    <R> List<Map<String, R>> responseValues() {
        return response();
    }

    /**
     * Adds a leading slash when missing, so "graphql" becomes "/graphql", and returns this so it
     * can be chained before response().
     */
    public GraphqlRequest setEndpoint(String endpoint, Map<String, Object> queryParams) {
        if(!endpoint.startsWith("/")) {
            endpoint = "/" + endpoint;
        }
        this.endpoint = endpoint;
        this.queryParams = queryParams;
        return this;
    }

    @Nullable
    public <R> R response() {
        // The SSL handling follows the tenant's flag and is applied before each call.
        HttpUtils.maybeSkipSsl(tenant.isSkipSsl());
        String url = HttpUtils.urlWithPath(tenant.getApiHost(), endpoint);
        RequestBodyEntity request = Unirest.post(url)
                .queryString(queryParams)
                .header("Content-Type", "application/json")
                .header("Accept", "application/json")
                .body(graphqlPostBody(query, variables));

        if (tenant.getAuthorization() != null) {
            request.header("Authorization", tenant.getAuthorization());
        }

        if (authEmail != null) {
            request = request.header("x-moderne-authemail", authEmail);
        }

        // The body is decoded into a GraphqlResponse whose data is a loose Map, so the caller's
        // type is applied only later by casting or conversion.
        HttpResponse<GraphqlResponse<Map<String, Object>>> response = request.asObject(new GenericType<GraphqlResponse<Map<String, Object>>>() {
        });

        // A 401 is reported as a bad token before the body is looked at.
        if (response.getStatus() == 401) {
            throw new CommandException("Invalid API Token", Ansi.ansi().a("Check your API Token with ").bold().a("mod config moderne").boldOff().toString());
        }

        @Nullable GraphqlResponse<Map<String, Object>> responseBody = response.getBody();
        // A successful reply with no body yields null rather than an error.
        if (responseBody == null && response.isSuccess()) {
            return null;
        }

        // GraphQL errors win over the HTTP status, so even a 200 throws. Messages "a" and "b" are
        // joined as " - a\n - b".
        if (responseBody != null && responseBody.getErrors() != null && !responseBody.getErrors().isEmpty()) {
            String errors = responseBody.getErrors().stream()
                    .map(GraphqlResponse.Error::getMessage)
                    .map(msg -> String.format(" - %s", msg))
                    .collect(Collectors.joining("\n"));
            throw fatalException(String.format("Received an HTTP %d response with GraphQL errors on response while calling %s.\n%s", response.getStatus(), url, errors));
        }

        // When the body could not be parsed, the raw body is appended to the message.
        if (!response.isSuccess()) {
            throw fatalException(String.format("Received an HTTP %d response while calling %s.%s", response.getStatus(), url, response.getParsingError().map(err -> "\n" + err.getOriginalBody()).orElse("")));
        }

        // Only a successful reply with a non-null body reaches this point. For data
        // {"repos":[...]} the list is returned, meaning the first value in the map's iteration
        // order.
        Map<String, Object> data = responseBody.getData();
        if (data != null && data.values().iterator().hasNext()) {
            //noinspection unchecked
            return (R) data.values().iterator().next();
        }
        return null;
    }

    /**
     * Builds two hints for the user. The first is an API Explorer link on the tenant host (not the
     * API host), with the quoted and escaped query and variables Base64-encoded. The second is an
     * equivalent curl command.
     */
    public CommandException fatalException(String message) {
        String url = getUrl();
        return new CommandException(
                message,
                "Run in the API Explorer:\n" + ModerneColors.Grey.highlight(HttpUtils.urlWithPath(tenant.getHost(), "/graphql") +
                                                              "?query=" + new String(Base64.getEncoder().encode(('"' + query.replace("\"", "\\\"").replace("\n", "\\n") + '"').getBytes())) +
                                                              "&variables=" + new String(Base64.getEncoder().encode(('"' + variables.replace("\"", "\\\"") + '"').getBytes())) +
                                                              "&url=" + url),
                "Reproduce the GraphQL request with curl:\n" + ModerneColors.Grey.highlight(String.format("curl %s -H 'Content-Type: application/json' -X POST -d '%s' %s",
                        tenant.getAuthorization() == null ? "" : String.format("-H 'Authorization: %s'", tenant.getAuthorization()),
                        graphqlPostBody(query, variables), url))
        );
    }


    /**
     * The query parameters are joined by hand and used only in messages and curl output. With
     * endpoint /graphql and {a=1} this gives /graphql?a=1, and values are inserted as they are.
     */
    private String getUrl() {
        String path = endpoint;
        if(!queryParams.isEmpty()) {
            StringJoiner joiner = new StringJoiner("&", "?", "");
            for(Map.Entry<String, Object> entry : queryParams.entrySet()) {
                joiner.add(entry.getKey() + "=" + entry.getValue());
            }
            path = path + joiner.toString();
        }
        return HttpUtils.urlWithPath(tenant.getApiHost(), path);
    }
    /**
     *
     * @param includeAuth uses the Authorization token or the match string "Bearer <INSERT_TOKEN>".
     * @return a string format in curl
     */
    public String toCurlString(boolean includeAuth) {
        // The Authorization header appears only if the tenant has one, with a placeholder when
        // includeAuth is false. The auth email header appears only when it is set.
        return String.format("curl%s%s -H 'Content-Type: application/json' -X POST -d '%s' %s ",
                tenant.getAuthorization() == null ? ""
                        : " -H 'Authorization: " + (includeAuth ? tenant.getAuthorization() : "Bearer <INSERT_TOKEN>") + "'",
                authEmail == null ? "" : " -H 'x-moderne-authemail:" + authEmail + "'",
                graphqlPostBody(query, variables),
                getUrl());
    }

    /**
     * Each newline plus the whitespace after it becomes one space, and double quotes are escaped.
     * The variables string is inserted as raw JSON and left out when empty. For example, "query
     * {\n  me }" becomes {  "query": "query { me }"}.
     */
    private static String graphqlPostBody(@Language("graphql") String query, String variables) {
        String encodedQuery = query.replaceAll("\\n\\s*", " ").replace("\"", "\\\"");
        return String.format("{  \"query\": \"%s\"" + (variables.isEmpty() ? "" : ", \"variables\": %s") + "}",
                encodedQuery,
                variables);
    }

    /**
     * Returns null when response() does; otherwise the loose map or list is converted into the
     * requested type.
     */
    public <T> T responseAs(Class<T> type) {
        Object response = response();
        if (response == null) {
            return null;
        }
        return OBJECT_MAPPER.convertValue(response, type);
    }
}
