/*
 * Adds role-based access checks to a GraphQL schema through a directive named auth that carries a
 * comma-separated role string. The registration component hands the directive implementation to
 * the runtime wiring. While the schema is built, the implementation finds each object type or
 * field carrying the directive and replaces its data fetchers in the code registry with wrappers.
 * At query time each wrapper compares the caller's roles, read from a request header, with the
 * allowed roles. It then either delegates to the original fetcher or throws AccessDeniedException.
 */
package io.moderne.dx.graphql.directives;

import com.netflix.graphql.dgs.DgsComponent;
import com.netflix.graphql.dgs.DgsRuntimeWiring;
import com.netflix.graphql.dgs.context.DgsContext;
import com.netflix.graphql.dgs.internal.DgsRequestData;

import graphql.language.StringValue;
import graphql.schema.DataFetcher;
import graphql.schema.GraphQLArgument;
import graphql.schema.GraphQLFieldDefinition;
import graphql.schema.GraphQLObjectType;
import graphql.schema.idl.RuntimeWiring;
import graphql.schema.idl.SchemaDirectiveWiring;
import graphql.schema.idl.SchemaDirectiveWiringEnvironment;

import io.moderne.dx.graphql.exceptions.AccessDeniedException;

import lombok.Data;

import org.springframework.context.annotation.Configuration;
import org.springframework.stereotype.Component;

@Configuration
public class AuthorizationDirectiveConfiguration {
    private static final String DIRECTIVE_NAME = "auth";

    @Data
    @DgsComponent
    public static final class RoleDirectiveRegistration {
        private final AuthorizationDirective authorizationDirective;

        @DgsRuntimeWiring
        public RuntimeWiring.Builder addAuthDirective(RuntimeWiring.Builder builder) {
            // Binds the directive name to this wiring so its onObject and onField callbacks run
            // for elements annotated with it.
            return builder.directive(DIRECTIVE_NAME, authorizationDirective);
        }

    }

    @Component
    public static class AuthorizationDirective implements SchemaDirectiveWiring {
        private static final String ROLES_ATTR = "role";

        @Override
        public GraphQLObjectType onObject(SchemaDirectiveWiringEnvironment<GraphQLObjectType> environment) {
            GraphQLObjectType type = environment.getElement();
            // Types without the directive pass through unchanged, and their fetchers keep no role
            // check.
            if (type.getDirective(DIRECTIVE_NAME) == null) {
                return type;
            }
            GraphQLArgument roleArgument = type.getDirective(DIRECTIVE_NAME).getArgument(ROLES_ATTR);
            StringValue targetRole = (StringValue) roleArgument.getArgumentValue().getValue();

            // This form will fail if the directive is used with no role (instead of a role list). Make it optional?
            if (targetRole == null) {
                // This throws during schema wiring, not per request, so the failure shows up when
                // the schema is built.
                throw new AccessDeniedException("Access denied");
            }

            // Every field of the type gets the same role check. The wrapper replaces whatever
            // fetcher the registry held for that field, and the original is kept inside the
            // wrapper for delegation.
            for (GraphQLFieldDefinition field : type.getFieldDefinitions()) {
                DataFetcher<?> originalDataFetcher = environment.getCodeRegistry().getDataFetcher(type, field);
                environment.getCodeRegistry().dataFetcher(type, field, authDataFetcher(targetRole.getValue(), originalDataFetcher));
            }

            return type;
        }

        @Override
        public GraphQLFieldDefinition onField(SchemaDirectiveWiringEnvironment<GraphQLFieldDefinition> environment) {

            GraphQLFieldDefinition field = environment.getElement();
            if (field.getDirective(DIRECTIVE_NAME) == null) {
                return field;
            }
            GraphQLArgument roleArgument = field.getDirective(DIRECTIVE_NAME).getArgument(ROLES_ATTR);
            StringValue targetRole = (StringValue) roleArgument.getArgumentValue().getValue();

            // This form will fail if the directive is used with no role (instead of a role list). Make it optional?
            if (targetRole == null) {
                throw new AccessDeniedException("Access denied");
            }

            // The wrapper is registered against the enclosing object type, because the code
            // registry keys fetchers by parent type and field.
            GraphQLObjectType parentType = (GraphQLObjectType) environment.getFieldsContainer();
            DataFetcher<?> originalDataFetcher = environment.getCodeRegistry().getDataFetcher(parentType, field);
            environment.getCodeRegistry().dataFetcher(parentType, field, authDataFetcher(targetRole.getValue(), originalDataFetcher));

            return field;
        }

        /**
         * Returns a closure over the allowed-role string and the original fetcher, so each wrapped
         * field checks roles independently on every fetch.
         */
        private DataFetcher<?> authDataFetcher(final String targetRole, final DataFetcher<?> originalDataFetcher) {
            return environment -> {
                // The allowed-role string is split on every call; whitespace around entries is
                // removed only at comparison time.
                String[] targetRoles = targetRole.split(",");
                DgsRequestData requestData = DgsContext.getRequestData(environment);
                if (requestData != null && requestData.getHeaders() != null) {
                    String roleHeader = requestData.getHeaders().getFirst("x-moderne-role");
                    if (roleHeader != null) {
                        // Only the first value of the header is read. Access is granted on the
                        // first trimmed match between any caller role and any allowed role:
                        // allowed "admin, editor" and header "viewer,editor" match on editor.
                        String[] userRoles = roleHeader.split(",");

                        for (String userRole : userRoles) {
                            for (String role : targetRoles) {
                                if (userRole.trim().equals(role.trim())) {
                                    return originalDataFetcher.get(environment);
                                }
                            }
                        }
                    }
                }

                // Missing request data, missing headers, an absent role header, or no matching
                // role all end here.
                throw new AccessDeniedException("Access denied");
            };
        }
    }
}
