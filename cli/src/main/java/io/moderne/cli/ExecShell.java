/*
 * Builds an external command from a list of tokens, each expanding to process arguments, plus
 * extra environment variables, a working directory and an optional log file. The methods that add
 * tokens or settings return this, so a caller chains them and then calls readString, which
 * captures combined stdout and stderr as a string, or run, which returns the exit code. Both first
 * write a copy of the command line with sensitive-looking arguments masked to the log, then start
 * a ProcessBuilder made from the tokens. A static cached thread pool, shared by all instances,
 * reads process output in the background.
 */
package io.moderne.cli;

import io.moderne.cli.utils.LogUtils;
import io.moderne.cli.utils.OperatingSystem;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Supplier;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.RequiredArgsConstructor;
import org.apache.commons.text.StringEscapeUtils;
import org.jetbrains.annotations.Nls;
import org.openrewrite.internal.StringUtils;
import org.openrewrite.internal.lang.Nullable;

/**
 * Execute external commands.
 */
public final class ExecShell {

    /**
     * Used only by readString to drain process output on another thread, so the process cannot
     * stall on a full pipe while the caller waits for it.
     */
    private static final ExecutorService executorService = Executors.newCachedThreadPool();
    private final List<Token> cmd = new ArrayList<>();
    private final Path executionDirectory;
    private final Map<String, String> env = new HashMap<>();
    @Nullable
    private Path log;
    @Nullable
    private String tool;

    public ExecShell(Path executable, Path executionDirectory, @Nullable Path log) {
        this(executable.toString(), executionDirectory, log);
        // The check runs after the delegated constructor, so the Executable token is already added
        // when the exception is thrown.
        if (!Files.isExecutable(executable)) {
            throw new CommandException(executable + " is not executable.");
        }
    }

    public ExecShell(String executable, Path executionDirectory, @Nullable Path log) {
        this.cmd.add(new Executable(executable));
        this.log = log;
        this.executionDirectory = executionDirectory;
    }

    public ExecShell env(String key, @Nullable Object value) {
        // Null or blank values are dropped, so that variable is not added to the child's
        // environment.
        if (value != null && !StringUtils.isBlank(value.toString())) {
            env.put(key, value.toString());
        }
        return this;
    }

    public ExecShell param(@Nullable Object param) {
        if (param != null) {
            this.cmd.add(new Param(param.toString()));
        }
        return this;
    }

    public ExecShell params(@Nullable Object... params) {
        for (Object param : params) {
            param(param);
        }
        return this;
    }

    /**
     * Added as a Param despite the name, so the key goes to the process verbatim with no "=value"
     * part.
     */
    public ExecShell arg(String key) {
        this.cmd.add(new Param(key));
        return this;
    }

    public ExecShell arg(String key, @Nullable Object value) {
        if (value == null) {
            return this;
        }
        this.cmd.add(new Arg(key, value));
        return this;
    }

    public ExecShell argsIf(Supplier<String> args, boolean condition) {
        if (condition) {
            args(args.get());
        }
        return this;
    }

    public ExecShell args(@Nullable String args) {
        if (StringUtils.isBlank(args)) {
            return this;
        }
        // Splits a free-form argument string into tokens, keeping a double-quoted section as one
        // argument. The scanner breaks after each quote or whitespace character; a token ending in
        // a quote switches the delimiter to an unescaped quote, so the next token is the quoted
        // text. It is appended with a closing quote, then the quote and any spaces are skipped and
        // the first delimiter is restored. For example, -Dx="a b" -y yields -Dx="a b" and -y.
        Scanner scanner = new Scanner(args.trim());
        scanner.useDelimiter("((?<=[\"\\s])|(?=[\"\\s]]))");
        Pattern argDelimiter = scanner.delimiter();
        StringBuilder quotedArg = null;
        while (scanner.hasNext()) {
            String next = scanner.next().trim();
            if (quotedArg != null) {
                quotedArg.append(next).append("\"");
                this.cmd.add(new EscapedArg(quotedArg.toString()));
                quotedArg = null;
                scanner.skip("\"?\\s*").useDelimiter(argDelimiter);
            } else if (next.endsWith("\"")) {
                scanner.useDelimiter("(?<!\\\\)\"");
                quotedArg = new StringBuilder(next);
            } else {
                this.cmd.add(new EscapedArg(next));
            }
        }
        return this;
    }

    public ExecShell tool(@Nullable @Nls(capitalization = Nls.Capitalization.Title) String tool) {
        this.tool = tool;
        return this;
    }

    public ExecShell log(@Nullable Path log) {
        this.log = log;
        return this;
    }

    private List<String> commandLine() {
        List<String> cmds = new ArrayList<>(cmd.size());
        for (Token token : cmd) {
            cmds.addAll(token.toProcessBuilder());
        }
        return cmds;
    }

    /**
     * Substring match, so an argument such as -Dgithub.token=abc counts as sensitive.
     */
    private static final List<String> SENSITIVE_ARGUMENTS = Arrays.asList("authorization", "password", "private", "secret", "token");
    private List<String> commandLineSanitizedForLog() {
        return cmd.stream()
                .map(Object::toString)
                .map(arg -> SENSITIVE_ARGUMENTS.stream().anyMatch(arg::contains) ? arg.split("[^\\w-]", 2)[0] + "=********" : arg)
                .collect(Collectors.toList());
    }

    public String readString() {
        return readString(Duration.ofSeconds(60));
    }

    /**
     * Execute the command and read the output as a string with a timeout
     * and return the output as a string with no trailing newline.
     * <p>
     * Empty lines and newlines are preserved.
     * Redirect error stream to input stream.
     *
     * @param timeout The max amount of time to wait to read the output
     * @return The output as a string with no trailing newline
     */
    public String readString(Duration timeout) {
        try {
            maybeLogCommand();
            // Stderr is merged into stdout so one reader sees all output in order, and a failure
            // message shows error lines too.
            Process proc = createProcessBuilder()
                    .redirectErrorStream(true)
                    .start();
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            final Future<?> future  = executorService.submit(() -> {
                // Each line is echoed to the log file when one is set, as well as being captured
                // in the string.
                Stream<String> lines = new BufferedReader(new InputStreamReader(proc.getInputStream())).lines();
                if (log != null) {
                    try (PrintWriter logOut = LogUtils.createLogWriter(log)) {
                        lines.forEach(line -> {
                            logOut.println(line);
                            pw.println(line);
                        });
                    } catch (IOException e) {
                        throw new UncheckedIOException(e);
                    }
                } else {
                    lines.forEach(pw::println);
                }
            });
            // On timeout the process is killed and the failure carries the masked command line,
            // not the raw one.
            if (!proc.waitFor(timeout.toMillis(), TimeUnit.MILLISECONDS)) {
                proc.destroyForcibly();
                throw new IOException("Execution timed out for command: " + commandLineSanitizedForLog());
            }
            // Waits up to 10 more seconds for the reader to reach end of stream, so the captured
            // text is complete before the exit code is checked.
            future.get(10, TimeUnit.SECONDS);
            if (proc.exitValue() != 0) {
                // The failure message is the captured output with every line prefixed by "    > "
                // under a leading newline, for indented display beneath the caller's own message.
                throw new IOException(
                        "\n" + Arrays.stream(sw.toString().split("\\R"))
                                .map(line -> "    > " + line)
                                .collect(Collectors.joining("\n"))
                );
            }
            // Trimming strips the trailing newline added by println, and any leading whitespace as
            // well.
            return sw.toString().trim();
        } catch (IOException e) {
            throw new Failed(e);
        } catch (ExecutionException | InterruptedException | TimeoutException e) {
            throw new RuntimeException(e);
        }
    }

    public int run() {
        maybeLogCommand();
        ProcessBuilder processBuilder = createProcessBuilder();

        // Stdout and stderr are appended to the log file, so output from earlier commands logged
        // there is kept.
        if (log != null) {
            processBuilder.redirectOutput(ProcessBuilder.Redirect.appendTo(log.toFile()));
            processBuilder.redirectError(ProcessBuilder.Redirect.appendTo(log.toFile()));
        }

        try {
            Process process = processBuilder.start();
            boolean exited = process.waitFor(1, TimeUnit.HOURS);
            if (!exited) {
                process.destroyForcibly();
            }
            // A process that ran past one hour is killed and reported as -1, not its exit value.
            int returnCode = exited ? process.exitValue() : -1;

            if (returnCode != 0 && log != null) {
                // Throws IllegalStateException, which run does not catch, when the log shows the
                // Gradle RewriteExtension NoSuchMethodException; otherwise the nonzero code is
                // returned.
                isOpenRewriteConflict(log);
            }
            return returnCode;
        } catch (IOException e) {
            throw new Failed(e);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    private void maybeLogCommand() {
        String command = String.join(" ", commandLineSanitizedForLog());
        if (log != null) {
            LogUtils.logCommand(log, tool, env, command, executionDirectory);
        }
    }

    private ProcessBuilder createProcessBuilder() {
        ProcessBuilder processBuilder = new ProcessBuilder(commandLine());
        processBuilder.environment().putAll(env);
        processBuilder.directory(executionDirectory.toFile());
        return processBuilder;
    }

    private void isOpenRewriteConflict(Path file) throws IOException {
        try (Stream<String> lines = Files.lines(file)) {
            if (lines.anyMatch(it -> it.contains("java.lang.NoSuchMethodException: org.openrewrite.gradle.RewriteExtension"))) {
                throw new IllegalStateException("There is a conflict with OpenRewrite. " +
                                                "Please, update the OpenRewrite build plugin version in your build configuration file and try again.");
            }
        }
    }

    /**
     * Unchecked wrapper for IOException thrown by readString and run.
     */
    public static class Failed extends UncheckedIOException {

        public Failed(IOException cause) {
            super(cause);
        }

        @Override
        public String getMessage() {
            // Returns the cause's message as is, without the exception class name that
            // UncheckedIOException's message would add.
            return getCause().getMessage();
        }
    }

    public ExecShell argIf(Supplier<String> key, boolean condition) {
        if (condition) {
            arg(key.get());
        }
        return this;
    }

    public ExecShell argIf(String key, Supplier<@Nullable Object> value, boolean condition) {
        if (condition) {
            arg(key, value.get());
        }
        return this;
    }

    /**
     * Each token turns into one or more process arguments; its toString is the form used for
     * logging and display.
     */
    private interface Token {
        List<String> toProcessBuilder();
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        this.env.forEach((key, value) -> {
            sb.append(key).append("=").append(value).append(" ");
        });
        return sb
                .append(this.cmd.stream()
                        .map(Object::toString)
                        .collect(Collectors.joining(" ")))
                .toString();
    }

    @RequiredArgsConstructor
    private class Executable implements Token {
        final String cmd;

        @Override
        public List<String> toProcessBuilder() {
            // Scripts that are not directly executable are run through cmd (Windows) or sh
            if (OperatingSystem.isWindows()
                    && !"cmd".equals(cmd)
                    && (cmd.endsWith(".cmd")
                    || cmd.endsWith(".bat")
                    || !executionDirectory.resolve(cmd).toFile().canExecute())) {
                // On Windows, a .cmd or .bat file, or any name that does not resolve to an
                // executable in the working directory, runs through "cmd /c".
                return Arrays.asList("cmd", "/c", cmd);
            } else if (!"sh".equals(cmd)
                    && cmd.startsWith("." + File.separator)
                    && !executionDirectory.resolve(cmd).toFile().canExecute()) {
                // Elsewhere, a non-executable script given as ./name runs through sh; for example
                // ./gradlew without the execute bit becomes sh ./gradlew.
                return Arrays.asList("sh", cmd);
            } else {
                return Collections.singletonList(cmd);
            }
        }

        @Override
        public String toString() {
            return String.join(" ", toProcessBuilder());
        }
    }

    @RequiredArgsConstructor
    private static class Arg implements Token {
        final String key;
        final Object value;

        @Override
        public List<String> toProcessBuilder() {
            return Collections.singletonList(toString());
        }

        @Override
        public String toString() {
            String strValue = value.toString();
            // A value containing a double quote is Java-escaped and wrapped in quotes, so key -Dx
            // with value a"b becomes -Dx="a\"b", passed as one argument.
            String escaped = strValue.contains("\"") ? "\"" + StringEscapeUtils.escapeJava(strValue) + "\"" : strValue;
            return key + "=" + escaped;
        }
    }

    @RequiredArgsConstructor
    private static class EscapedArg implements Token {
        final String keyValue;

        @Override
        public List<String> toProcessBuilder() {
            return Collections.singletonList(toString());
        }

        @Override
        public String toString() {
            return keyValue;
        }
    }

    @RequiredArgsConstructor
    private static class Param implements Token {
        final String param;

        @Override
        public List<String> toProcessBuilder() {
            return Collections.singletonList(param);
        }

        @Override
        public String toString() {
            // The single quotes are for display only; toProcessBuilder passes the raw text as one
            // argument.
            return param.contains(" ") ? "'" + param + "'" : param;
        }
    }
}
