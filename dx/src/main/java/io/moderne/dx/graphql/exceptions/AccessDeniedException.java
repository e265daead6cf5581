/*
 * A GraphQL error reported with the PERMISSION_DENIED error type and no cause.
 */
package io.moderne.dx.graphql.exceptions;

import com.netflix.graphql.dgs.exceptions.DgsException;
import com.netflix.graphql.types.errors.ErrorType;

public class AccessDeniedException extends DgsException {
    public AccessDeniedException(String message) {
        super(message, null, ErrorType.PERMISSION_DENIED);
    }
}
