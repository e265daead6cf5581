/*
 * Checks that CommandException's builder passes the message, cause, fix suggestions and the three
 * display flags through to the built exception unchanged, and that showWhere is on unless turned
 * off.
 */
package io.moderne.cli;

import org.junit.jupiter.api.Test;

import static org.assertj.core.api.Assertions.assertThat;

class CommandExceptionTest {

    @Test
    void builderCarriesSuggestionsCauseAndFlags() {
        IllegalStateException cause = new IllegalStateException("boom");
        CommandException e = CommandException.builder("Build failed")
                .cause(cause)
                .suggest("Run it again", "Check the log")
                .showWhere(false)
                .showCause(true)
                .partialSuccess(true)
                .build();

        assertThat(e.getMessage()).isEqualTo("Build failed");
        assertThat(e.getCause()).isSameAs(cause);
        // Suggestions keep the order they were given in.
        assertThat(e.getFixSuggestions()).containsExactly("Run it again", "Check the log");
        assertThat(e.isShowWhere()).isFalse();
        assertThat(e.isShowCause()).isTrue();
        assertThat(e.isPartialSuccess()).isTrue();
        // A builder given only a message still has showWhere set to true.
        assertThat(CommandException.builder("x").build().isShowWhere()).isTrue();
    }
}
