/*
 * Defines the unchecked error type the CLI raises for a failed command, carrying a message, a
 * mutable list of fix suggestions and three display flags (where, cause, partial success). The
 * constructors set only the message, the cause and the suggestions, so all three flags stay false.
 * The Builder is the only way to set them: it gathers the same inputs plus the flags, then builds
 * through the three-argument constructor and copies the flags onto the new instance.
 */
package io.moderne.cli;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.RequiredArgsConstructor;
import org.fusesource.jansi.Ansi;
import org.openrewrite.internal.lang.Nullable;

@SuppressWarnings("unused")
public class CommandException extends RuntimeException {

    @Getter
    private final String message;

    @Getter
    private final List<String> fixSuggestions;

    @Getter
    private boolean showWhere;

    @Getter
    private boolean showCause;

    @Getter
    private boolean partialSuccess;

    public CommandException(Ansi message, String... fixSuggestions) {
        this(message.toString(), fixSuggestions);
    }

    public CommandException(String message, String... fixSuggestions) {
        this(message, null, fixSuggestions);
    }

    public CommandException(String message, @Nullable Throwable cause, String... fixSuggestions) {
        super(message, cause);
        this.message = message;
        // Copied into an ArrayList so the getter returns a growable list, unlike the fixed-size
        // view from Arrays.asList.
        this.fixSuggestions = new ArrayList<>(Arrays.asList(fixSuggestions));
    }

    public static Builder builder(Ansi message) {
        return builder(message.toString());
    }

    public static Builder builder(String message) {
        return new Builder(message);
    }

    /**
     * Private constructor: a Builder is reached only through CommandException.builder, which
     * supplies the required message.
     */
    @RequiredArgsConstructor(access = AccessLevel.PRIVATE)
    public static class Builder {
        private final String message;

        @Nullable
        private Throwable cause;

        private final List<String> fixSuggestions = new ArrayList<>();
        /**
         * Defaults to true here, while an exception made by a constructor directly has showWhere
         * false.
         */
        private boolean showWhere = true;
        private boolean showCause;
        private boolean partialSuccess;

        public Builder cause(@Nullable Throwable cause) {
            this.cause = cause;
            return this;
        }

        public Builder suggest(String... suggestions) {
            Collections.addAll(fixSuggestions, suggestions);
            return this;
        }

        public Builder suggest(Ansi suggestion) {
            fixSuggestions.add(suggestion.toString());
            return this;
        }

        public Builder showWhere(boolean showWhere) {
            this.showWhere = showWhere;
            return this;
        }

        public Builder showCause(boolean showCause) {
            this.showCause = showCause;
            return this;
        }

        public Builder partialSuccess(boolean partialSuccess) {
            this.partialSuccess = partialSuccess;
            return this;
        }

        public CommandException build() {
            // The flags are not constructor parameters, so they are assigned on the new instance
            // after construction.
            CommandException ex = new CommandException(message, cause, fixSuggestions.toArray(new String[]{}));
            ex.showWhere = showWhere;
            ex.showCause = showCause;
            ex.partialSuccess = partialSuccess;
            return ex;
        }
    }
}
