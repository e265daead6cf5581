/*
 * Runs real sh commands through ExecShell to check argument, environment and exit code handling,
 * failure messages, and the command log. The log holds the command with option values masked, the
 * environment, the working directory, then the output.
 */
package io.moderne.cli;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

class ExecShellTest {
    @TempDir
    Path dir;

    @Test
    void runsWithParamsArgsEnvAndLog() throws Exception {
        Path log = dir.resolve("exec.log");
        // The trailing sh fills $0 for sh -c, so "$@" expands to the arguments added after it.
        String out = new ExecShell("sh", dir, log)
                .params("-c", "echo \"$GREETING\" \"$@\"", "sh")
                .arg("--password", "hunter2")
                .args("plain \"two words\"")
                .env("GREETING", "hi")
                .readString();

        // arg joins name and value with =, and args splits on spaces but keeps a double-quoted
        // part, quotes included, as one argument.
        assertThat(out).isEqualTo("hi --password=hunter2 plain \"two words\"");
        String logged = Files.readString(log);
        // The log masks the --password value that the output keeps, and shows the -c script in
        // single quotes.
        assertThat(logged).contains("Command: sh -c 'echo \"$GREETING\" \"$@\"' sh --password=******** plain \"two words\"")
                .contains("GREETING=hi").contains("Ran from: " + dir);
        assertThat(logged).endsWith("hi --password=hunter2 plain \"two words\"\n");
    }

    @Test
    void quotedArgumentIsFollowedBySeparateArguments() {
        assertThat(new ExecShell("sh", dir, null).params("-c", "printf '[%s]' \"$@\"", "sh")
                .args("\"two words\" three four").readString()).isEqualTo("[\"two words\"][three][four]");
    }

    @Test
    void runReturnsExitCode() {
        // run returns the exit code instead of throwing.
        assertThat(new ExecShell("sh", dir, dir.resolve("run.log")).params("-c", "exit 3").run()).isEqualTo(3);
        assertThat(new ExecShell("true", dir, null).run()).isZero();
    }

    @Test
    void readStringFailsOnNonZeroExitAndOnTimeOut() {
        assertThatThrownBy(() -> new ExecShell("sh", dir, null).params("-c", "echo bad; exit 1").readString())
                .isInstanceOf(ExecShell.Failed.class)
                .hasMessageContaining("    > bad");
        // The 200 ms limit ends the 5-second sleep, and the failure message masks the token value
        // too.
        assertThatThrownBy(() -> new ExecShell("sh", dir, null).params("-c", "sleep 5").arg("token", "x").readString(Duration.ofMillis(200)))
                .isInstanceOf(ExecShell.Failed.class)
                .hasMessageContaining("timed out")
                .hasMessageContaining("token=********");
    }
}
