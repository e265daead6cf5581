package io.moderne.dx.artifacts;

import java.time.ZonedDateTime;
import java.util.function.Function;

import org.openrewrite.internal.lang.Nullable;

import reactor.core.publisher.Flux;

/**
 * Lists AST artifacts from configured sources and resolves each one to the repository build it
 * came from.
 */
public interface ArtifactIndexer {
    /**
     * A null modifiedSince leaves the cutoff to the implementation.
     */
    Flux<AstArtifact> listUpdates(@Nullable ZonedDateTime modifiedSince);

    /**
     * Describes AST artifacts by reading the SCM metadata packaged inside them.
     * @param dryRun Whether to act as a normal describe operation or to simulate a describe.
     * @return A function mapping AST artifacts to their described repository artifacts.
     */
    Function<Flux<AstArtifact>, Flux<RepoArtifact>> describeArtifacts(boolean dryRun);
}
