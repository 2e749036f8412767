package com.taldezo.iam.common.domain.model.state;

import java.time.Duration;

/**
 * Represents a duration of time in the state storage that has to be limited (i.e. never infinite).
 */
public record StateDuration(Duration duration) {

    /**
     * The max timeout for entries when timeout should be limited.
     */
    public static final Duration MAX_STATE_DURATION = Duration.ofDays(100 * 365);
    public static final StateDuration MAX_VALUE = new StateDuration(MAX_STATE_DURATION);

    public StateDuration {
        // A duration of exactly MAX_STATE_DURATION is accepted. 100 * 365 days ignores leap days,
        // so the cap is slightly below 100 calendar years.
        if (duration.compareTo(MAX_STATE_DURATION) > 0) {
            throw new IllegalArgumentException("Lifetime cannot be larger than 100 years.");
        }
    }
}
