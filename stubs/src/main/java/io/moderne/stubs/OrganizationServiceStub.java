/*
 * Stand-in for the organization service that the dx service asks in its Connected mode, which can't be had here.
 * A GraphQL server over the JDK HTTP server, answering at /graphql from a JSON data file:
 * {"organizations": [{"id", "name", "parent", "commitOptions": [...], "repositories": [{"origin", "path", "branch"}],
 * "users": ["e-mail", ...]}]}. With --legacy it serves the older schema, without Organization.repositories
 * and allOrganizations.
 */
package io.moderne.stubs;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpServer;

import graphql.ExecutionInput;
import graphql.GraphQL;
import graphql.schema.DataFetcher;
import graphql.schema.idl.RuntimeWiring;
import graphql.schema.idl.SchemaGenerator;
import graphql.schema.idl.SchemaParser;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

@SuppressWarnings("unchecked")
public class OrganizationServiceStub {
    private static final ObjectMapper mapper = new ObjectMapper();

    private static final String SCHEMA = """
            type Query {
                organizations(repository: RepositoryInput!): [Organization!]!
                userOrganizations(user: User!): [Organization!]!
                %s
            }
            input RepositoryInput { origin: String! path: String! branch: String! }
            input User { email: String! }
            enum CommitOption { Direct Branch Fork PullRequest ForkAndPullRequest }
            type Organization {
                id: ID!
                name: String!
                commitOptions: [CommitOption!]
                parent: Organization
                %s
            }
            type Repository { origin: String! path: String! branch: String! }
            """;

    /**
     * Usage: OrganizationServiceStub DATA_FILE PORT [--legacy]
     */
    public static void main(String[] args) throws IOException {
        start(Paths.get(args[0]), Integer.parseInt(args[1]), args.length > 2 && "--legacy".equals(args[2]));
        System.out.println("Serving organizations at http://localhost:" + args[1] + "/graphql");
    }

    public static HttpServer start(Path dataFile, int port, boolean legacy) throws IOException {
        List<Map<String, Object>> organizations = (List<Map<String, Object>>) mapper.readValue(dataFile.toFile(), Map.class).get("organizations");
        GraphQL graphQL = graphQL(organizations, legacy);

        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/graphql", exchange -> {
            try (exchange) {
                Map<String, Object> request = mapper.readValue(exchange.getRequestBody(), Map.class);
                Map<String, Object> variables = (Map<String, Object>) request.get("variables");
                Map<String, Object> result = graphQL.execute(ExecutionInput.newExecutionInput()
                        .query((String) request.get("query"))
                        .variables(variables == null ? Map.of() : variables)
                        .build()).toSpecification();
                byte[] body = mapper.writeValueAsBytes(result);
                exchange.getResponseHeaders().set("Content-Type", "application/json");
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
        });
        server.start();
        return server;
    }

    static GraphQL graphQL(List<Map<String, Object>> organizations, boolean legacy) {
        String schema = SCHEMA.formatted(legacy ? "" : "allOrganizations: [Organization!]!",
                legacy ? "" : "repositories: [Repository!]!");
        DataFetcher<?> parent = env -> byId(organizations, (String) ((Map<String, Object>) env.getSource()).get("parent"));
        RuntimeWiring.Builder wiring = RuntimeWiring.newRuntimeWiring()
                .type("Query", type -> type
                        .dataFetcher("organizations", env -> organizations.stream()
                                .filter(org -> ((List<Map<String, Object>>) org.getOrDefault("repositories", List.of()))
                                        .contains(env.getArgument("repository")))
                                .toList())
                        .dataFetcher("userOrganizations", env -> userOrganizations(organizations,
                                (String) ((Map<String, Object>) env.getArgument("user")).get("email"))))
                .type("Organization", type -> type.dataFetcher("parent", parent));
        if (!legacy) {
            wiring.type("Query", type -> type.dataFetcher("allOrganizations", env -> organizations));
            wiring.type("Organization", type -> type
                    .dataFetcher("repositories", env -> ((Map<String, Object>) env.getSource()).getOrDefault("repositories", List.of())));
        }
        return GraphQL.newGraphQL(new SchemaGenerator().makeExecutableSchema(new SchemaParser().parse(schema), wiring.build())).build();
    }

    /**
     * The organizations that list the user, with every organization below them.
     */
    private static List<Map<String, Object>> userOrganizations(List<Map<String, Object>> organizations, String email) {
        Set<Object> granted = new LinkedHashSet<>();
        for (Map<String, Object> org : organizations) {
            if (((List<String>) org.getOrDefault("users", List.of())).contains(email)) {
                granted.add(org.get("id"));
            }
        }
        List<Map<String, Object>> visible = new ArrayList<>();
        for (Map<String, Object> org : organizations) {
            for (Map<String, Object> o = org; o != null; o = byId(organizations, (String) o.get("parent"))) {
                if (granted.contains(o.get("id"))) {
                    visible.add(org);
                    break;
                }
            }
        }
        return visible;
    }

    private static Map<String, Object> byId(List<Map<String, Object>> organizations, String id) {
        return id == null ? null : organizations.stream().filter(org -> Objects.equals(id, org.get("id"))).findFirst().orElse(null);
    }
}
