/*
 * Appends readable entries to a log file: command details framed by the LOG_START and LOG_END
 * separator lines, warnings, and stack traces. logCommandInfo, logWarning and the path-based
 * logStackTrace each open the file in create-and-append mode and finish with it before returning,
 * so entries from separate calls pile up in call order. Those helpers rethrow I/O failures as
 * UncheckedIOException, while createLogWriter passes IOException to its caller.
 */
package io.moderne.cli.utils;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.openrewrite.internal.lang.Nullable;

public class LogUtils {
    public static final String LOG_START = "\n------------------------------------\n";
    public static final String LOG_END = "------------------------------------\n\n";

    /**
     * The caller owns the returned writer and must close it to flush its buffered output; a
     * missing file is created and existing content is kept.
     */
    public static PrintWriter createLogWriter(Path logPath) throws IOException {
        // Ensure the log file's directory exists before opening the log file
        if (!Files.exists(logPath.getParent())) {
            Files.createDirectories(logPath.getParent());
        }

        Writer logWriter = Files.newBufferedWriter(logPath, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        return new PrintWriter(logWriter);
    }

    public static void logCommand(Path logPath, @Nullable String buildTool, Map<String, String> environment, String command, Path rootDir) {
        // A LinkedHashMap keeps insertion order, so the entry lists Build tool (only when given),
        // then Environment, Command and Ran from.
        Map<String, Object> fields = new LinkedHashMap<>();
        if (buildTool != null) {
            fields.put("Build tool", buildTool);
        }
        // MODERNE_CLI_PORT is dropped from the logged environment, and every other variable is
        // recorded as KEY=value.
        List<String> envVars = environment.entrySet().stream()
                .filter(entry -> !"MODERNE_CLI_PORT".equals(entry.getKey()))
                .map(entry -> entry.getKey() + "=" + entry.getValue())
                .collect(Collectors.toList());
        fields.put("Environment", envVars);
        fields.put("Command", command);
        fields.put("Ran from", rootDir);

        logCommandInfo(logPath, fields);
    }

    public static void logCommandInfo(Path logPath, Map<String, Object> fields) {
        StringBuilder builder = new StringBuilder(512)
                .append(LOG_START);

        for (Map.Entry<String, Object> entry : fields.entrySet()) {
            String field = entry.getKey();
            Object value = entry.getValue();
            // Lists and sets print as indented bullets under the field name; for example,
            // Environment holding A=1 and B=2 becomes "Environment:", "  - A=1", "  - B=2". Any
            // other value goes on one line through toString.
            if (value instanceof List || value instanceof Set) {
                builder.append(field).append(":\n");
                for (Object item : (Iterable<?>) value) {
                    builder.append("  - ").append(item).append('\n');
                }
            } else {
                builder.append(field).append(": ").append(value.toString()).append('\n');
            }
        }

        builder.append(LOG_END);

        // The whole entry is built in memory and written in one call, encoded as UTF-8.
        byte[] logOutputBytes = builder.toString().getBytes(StandardCharsets.UTF_8);
        try {
            Files.write(logPath, logOutputBytes, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static void logWarning(Path logPath, String message) {
        try (PrintWriter logWriter = createLogWriter(logPath)) {
            // %n is the platform line separator, which puts a blank line before the warning and
            // ends it with a newline.
            logWriter.printf("%nWARNING: %s%n", message);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static void logStackTrace(Path logPath, String context, Throwable t) {
        try (PrintWriter logWriter = createLogWriter(logPath)) {
            logStackTrace(logWriter, context, t);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Writes to a writer the caller already holds and neither flushes nor closes it; the
     * path-based overload delegates here and closes its own writer afterwards.
     */
    public static void logStackTrace(PrintWriter logWriter, String context, Throwable t) {
        logWriter.printf("%n%n%s:%n", context);
        t.printStackTrace(logWriter);
    }
}
