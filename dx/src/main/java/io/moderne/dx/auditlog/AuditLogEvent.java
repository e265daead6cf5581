/*
 * Immutable record of one audited action: who acted on what, when, and the outcome.
 */
package io.moderne.dx.auditlog;

import java.time.OffsetDateTime;

import lombok.Value;

@Value
public class AuditLogEvent {
    String userId;
    String target;
    String action;
    AuditAction actionType;
    String description;
    OffsetDateTime timestamp;
    String outcome;
}
