/*
 * Holds organization settings as a Lombok data bean; two accessors substitute defaults when a
 * field is null, so an unset commit option list or sync interval still yields usable values.
 */
package io.moderne.dx.config;

import io.moderne.dx.types.CommitOption;

import java.net.URL;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import org.openrewrite.internal.lang.Nullable;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class OrganizationConfiguration {
    /**
     * Not final, so code in this package may reassign the fallback interval that
     * syncIntervalDuration uses.
     */
    static Duration DEFAULT_SYNC_INTERVAL = Duration.ofMinutes(10);

    @Nullable
    private URL url;

    @Nullable
    private Long syncIntervalSeconds;

    private List<CommitOption> defaultCommitOptions;

    private boolean skipSsl;

    @Nullable
    private Path reposCsv;

    public List<CommitOption> getDefaultCommitOptions() {
        if (defaultCommitOptions == null) {
            // A new immutable list of all five options, so callers cannot add to it.
            return List.of(
                    CommitOption.Direct,
                    CommitOption.Branch,
                    CommitOption.Fork,
                    CommitOption.PullRequest,
                    CommitOption.ForkAndPullRequest
            );
        }
        return defaultCommitOptions;
    }

    public Duration syncIntervalDuration() {
        if (syncIntervalSeconds == null) {
            return DEFAULT_SYNC_INTERVAL;
        }
        return Duration.ofSeconds(syncIntervalSeconds);
    }
}
