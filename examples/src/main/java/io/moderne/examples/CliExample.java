package io.moderne.examples;

import io.micrometer.core.instrument.simple.SimpleMeterRegistry;
import io.moderne.cli.ActivityLog;
import io.moderne.cli.ExecShell;
import io.moderne.cli.build.BuildFilter;
import io.moderne.cli.build.FileInclusion;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.List;

import org.openrewrite.polyglot.OmniParser;

/**
 * Runs a command with ExecShell, records it in an ActivityLog and reads it back,
 * then lists the files that a BuildFilter accepts under the folder given as the first argument.
 */
public class CliExample {
    public static void main(String[] args) throws Exception {
        // Defaults to the working directory. It is normalized so that relativize on the last line
        // prints paths without "." segments.
        Path folder = Paths.get(args.length > 0 ? args[0] : ".").toAbsolutePath().normalize();
        Path work = Files.createTempDirectory("cli-example");

        // The build time recorded below spans the ls run, measured from here.
        long start = System.nanoTime();
        String output = new ExecShell("ls", folder, work.resolve("exec.log")).param("-1").readString();
        System.out.println("ls listed " + output.lines().count() + " entries of " + folder);

        ActivityLog activityLog = new ActivityLog(work.resolve("activity.log"));
        // The line count of the ls output doubles as the recorded count in the Build.
        activityLog.insert(new ActivityLog.Build("example-build", "ls", "local", folder.toString(), "none",
                ActivityLog.Outcome.Success, Duration.ofNanos(System.nanoTime() - start), Duration.ZERO,
                null, null, null, (int) output.lines().count(), 0, folder), new SimpleMeterRegistry());
        List<ActivityLog.Build> last = activityLog.last();
        // get(0) relies on the build just inserted being among those last() returns.
        System.out.println("Activity log's last build: " + last.get(0).getBuildId() + " took " + last.get(0).getBuildTime());

        OmniParser parser = OmniParser.builder(OmniParser.defaultResourceParsers()).build();
        // FileInclusion.ALL still lists only what the parser and the filter accept, not every file
        // under folder.
        List<Path> accepted = new BuildFilter(FileInclusion.ALL).accepted(parser, folder);
        System.out.println("Files the build filter accepts: " + accepted.size());
        accepted.forEach(path -> System.out.println("  " + folder.relativize(path)));
        // ExecShell's thread pool keeps an idle thread alive for a minute; end without waiting for it
        System.exit(0);
    }
}
