/*
 * Holds a GraphQL reply: typed data plus an optional list of error messages.
 */
package io.moderne.cli.graphql;

import java.util.List;

import lombok.Data;
import org.openrewrite.internal.lang.Nullable;

@Data
public class GraphqlResponse<T> {
    T data;

    @Nullable
    List<Error> errors;

    @Data
    public static class Error {
        String message;
    }
}
