/*
 * Serves a GraphQL query that reports whether the Authorization header holds a configured token,
 * run through auditLog.audit with the caller's email header. A missing header returns an empty
 * list, a known token returns a single AccessToken, and any other value fails the query.
 */
package io.moderne.dx;

import static io.moderne.dx.auditlog.AuditAction.Read;

import com.netflix.graphql.dgs.DgsComponent;
import com.netflix.graphql.dgs.DgsQuery;
import com.netflix.graphql.dgs.exceptions.DgsBadRequestException;

import io.moderne.dx.auditlog.AuditLog;
import io.moderne.dx.config.DxConfiguration;
import io.moderne.dx.types.AccessToken;

import java.time.OffsetDateTime;
import java.util.List;

import lombok.RequiredArgsConstructor;

import org.openrewrite.internal.lang.Nullable;
import org.springframework.http.HttpHeaders;
import org.springframework.web.bind.annotation.RequestHeader;

import reactor.core.publisher.Mono;

@DgsComponent
@RequiredArgsConstructor
public class TokenValidationDataFetcher {
    private final AuditLog auditLog;
    private final DxConfiguration dxConfiguration;

    @DgsQuery
    public Mono<List<AccessToken>> accessTokens(
            @RequestHeader(name = "x-moderne-authemail", required = false, defaultValue = "dev@null") String authEmail,
            @RequestHeader(HttpHeaders.AUTHORIZATION) @Nullable String authorization) {
        return auditLog.audit(authEmail, "token", "token.validation", Read,
                "Verify if a token is configured.",
                __ -> Mono.fromCallable(() -> {
                    // Without an Authorization header the answer is an empty list, not an error.
                    if (authorization == null) {
                        return List.of();
                    }
                    // "Bearer" is removed and the rest trimmed before the check, so "Bearer abc"
                    // is compared as "abc".
                    if (dxConfiguration.getToken().contains(authorization.replace("Bearer", "").trim())) {
                        // The entry uses the fixed id "token", and its created time is when the
                        // query runs.
                        return List.of(AccessToken.newBuilder()
                                .id("token")
                                .created(OffsetDateTime.now())
                                .build());
                    }

                    // A header that is present but does not match raises a bad request error.
                    throw new DgsBadRequestException("Invalid token provided.");
                }));
    }

}
