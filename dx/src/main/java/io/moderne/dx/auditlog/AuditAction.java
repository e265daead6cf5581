/*
 * Kinds of audited action: reading data or updating it.
 */
package io.moderne.dx.auditlog;

public enum AuditAction {
    Read,
    Update
}
