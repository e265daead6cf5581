/*
 * Writes a warning, a command entry, command info and a stack trace to one log file and checks the
 * text each produces, then checks that the icon constants carry ANSI colour codes.
 */
package io.moderne.cli.utils;

import io.moderne.cli.Icons;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.assertj.core.api.Assertions.assertThat;

class LogUtilsTest {
    @TempDir
    Path dir;

    @Test
    void writesCommandWarningAndStackTraceEntries() throws Exception {
        // The log sits in a folder that does not exist yet.
        Path log = dir.resolve("nested/build.log");
        LogUtils.logWarning(log, "careful");
        Map<String, String> env = new LinkedHashMap<>();
        env.put("JAVA_HOME", "/jdk");
        // This variable is left out of the logged environment, as checked below.
        env.put("MODERNE_CLI_PORT", "1234");
        LogUtils.logCommand(log, "Maven", env, "mvn verify", dir);
        LogUtils.logCommandInfo(log, Map.of("Modules", List.of("a", "b")));
        LogUtils.logStackTrace(log, "Build failed", new IllegalStateException("broken"));

        // A command entry lists the tool, each kept variable, the command and the working
        // directory between the start and end markers.
        assertThat(Files.readString(log))
                .contains("WARNING: careful")
                .contains(LogUtils.LOG_START + "Build tool: Maven\nEnvironment:\n  - JAVA_HOME=/jdk\nCommand: mvn verify\nRan from: " + dir + "\n" + LogUtils.LOG_END)
                .doesNotContain("MODERNE_CLI_PORT")
                .contains("Modules:\n  - a\n  - b\n")
                .contains("Build failed:")
                .contains("java.lang.IllegalStateException: broken");
    }

    @Test
    void iconsAreColouredMarks() {
        assertThat(Icons.SUCCESS).contains("+").contains("\u001B[");
        assertThat(Icons.FAILURE).contains("!").isNotEqualTo(Icons.WARNING);
    }
}
