/*
 * Wraps reactive work so that one audit event is logged at INFO when the work finishes, with
 * success or the error message as the outcome. For Mono work, each subscription gets a fresh
 * AuditContext, whose details fill the description's placeholders when the event is written. Flux
 * work logs its description unchanged.
 */
package io.moderne.dx.auditlog;

import java.time.OffsetDateTime;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

/**
 * Runs an audited call and logs one {@link AuditLogEvent} when it ends.
 */
@Component
public class AuditLog {
    private static final Logger log = LoggerFactory.getLogger(AuditLog.class);

    public <T> Mono<T> audit(String userId, String target, String action, AuditAction actionType, String description,
                             Function<AuditContext, Mono<T>> work) {
        // The outer defer gives each subscription its own context, so details from one run never
        // reach another.
        return Mono.defer(() -> {
            AuditContext context = new AuditContext();
            // doOnSuccess also fires for an empty Mono, so that case logs success too; a null
            // error message is logged as the text null.
            return Mono.defer(() -> work.apply(context))
                    .doOnSuccess(t -> log(userId, target, action, actionType, context.describe(description), "success"))
                    .doOnError(e -> log(userId, target, action, actionType, context.describe(description), String.valueOf(e.getMessage())));
        });
    }

    public <T> Mono<T> auditMono(String userId, String target, String action, AuditAction actionType, String description,
                                 Mono<T> work) {
        // The given Mono never receives the context, so its placeholders stay unfilled.
        return audit(userId, target, action, actionType, description, context -> work);
    }

    public <T> Flux<T> auditFlux(String userId, String target, String action, AuditAction actionType, String description,
                                 Flux<T> work) {
        return work
                .doOnComplete(() -> log(userId, target, action, actionType, description, "success"))
                .doOnError(e -> log(userId, target, action, actionType, description, String.valueOf(e.getMessage())));
    }

    private void log(String userId, String target, String action, AuditAction actionType, String description, String outcome) {
        log.info("{}", new AuditLogEvent(userId, target, action, actionType, description, OffsetDateTime.now(), outcome));
    }
}
