/*
 * An organization with optional commit options and an optional parent; a null parent marks a root.
 */
package io.moderne.dx.organization;

import io.moderne.dx.types.CommitOption;

import java.util.List;

import org.openrewrite.internal.lang.Nullable;

public record ShallowOrganization(String id, String name, @Nullable List<CommitOption> commitOptions,
                                  @Nullable ShallowOrganization parent) {
}
