package com.taldezo.iam.base.misc.time;

import java.time.Instant;
import java.util.Date;

/**
 * An abstraction for providing the current time.
 */
public interface TimeProvider {

    /**
     * Returns an instant object representing current time.
     *
     * @return the current instant
     */
    Instant getCurrentInstant();

    /**
     * Returns the current time as a {@link Date}.
     *
     * @return the current instant converted to a Date
     */
    default Date getCurrentTime() {
        // Date keeps only milliseconds, so any finer part of the instant is dropped.
        return Date.from(getCurrentInstant());
    }
}
