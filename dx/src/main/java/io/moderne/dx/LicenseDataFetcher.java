/*
 * Serves a GraphQL query that wraps the configured license key in a License object, running the
 * lookup through auditLog.audit with the caller's email header, or "dev@null" when the header is
 * absent.
 */
package io.moderne.dx;

import static io.moderne.dx.auditlog.AuditAction.Read;

import com.netflix.graphql.dgs.DgsComponent;
import com.netflix.graphql.dgs.DgsQuery;

import io.moderne.dx.auditlog.AuditLog;
import io.moderne.dx.config.DxConfiguration;
import io.moderne.dx.types.License;

import lombok.RequiredArgsConstructor;

import org.springframework.web.bind.annotation.RequestHeader;

import reactor.core.publisher.Mono;

@DgsComponent
@RequiredArgsConstructor
public class LicenseDataFetcher {
    private final AuditLog auditLog;
    private final DxConfiguration dxConfiguration;

    @DgsQuery
    public Mono<License> license(
            @RequestHeader(name = "x-moderne-authemail", required = false, defaultValue = "dev@null") String authEmail) {
        // Mono.fromCallable defers reading the key until subscription, so the configuration is
        // read again on each request.
        return auditLog.audit(authEmail, "license.key", "get.license", Read,
                "Get Moderne DX license information.", __ -> Mono.fromCallable(() -> new License(dxConfiguration.getLicenseKey())));
    }
}
