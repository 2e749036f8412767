package com.taldezo.iam.base.misc.time;

import java.time.Instant;

/**
 * Implementation of the time provider which uses the current system clock.
 */
public final class RealTimeProvider implements TimeProvider {

    /**
     * {@inheritDoc}
     *
     * @return the current instant of the system clock
     */
    @Override
    public Instant getCurrentInstant() {
        // Reads the system clock on every call, so successive calls may return different instants.
        return Instant.now();
    }
}
