/*
 * Optional artifact sync settings whose interval() and since() accessors fall back to ten minutes
 * and the epoch date when unset.
 */
package io.moderne.dx.config;

import java.time.Duration;
import java.time.LocalDate;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class ArtifactSync {
    static final Duration DEFAULT_INTERVAL = Duration.ofMinutes(10);
    static final LocalDate DEFAULT_SINCE = LocalDate.EPOCH;

    private LocalDate since;

    private Long intervalSeconds;

    /**
     * Lombok's getters still return the raw nullable values; only these accessors apply defaults,
     * e.g. 300 seconds gives a five-minute Duration.
     */
    public Duration interval() {
        return this.intervalSeconds == null ? DEFAULT_INTERVAL : Duration.ofSeconds(this.intervalSeconds);
    }

    public LocalDate since() {
        return this.since == null ? DEFAULT_SINCE : this.since;
    }
}
