package com.taldezo.iam.common.domain.model.state;

import java.time.Duration;
import java.util.Optional;

import lombok.NonNull;

/**
 * Represents a time after which piece of stored state can be deleted because it timed out.
 * <p>
 * A timeout can be applied in one of three different combinations of lifetime and idle timeout:
 * <li> Lifetime timeout only: the stored state is deleted after the lifetime.
 * <li> Idle timeout only: the stored state is deleted after the idle timeout has passed.
 * <li> Both lifetime and idle timeout: the stored state is deleted after the shorter of the timeouts.
 */
public record StateTimeout(@NonNull Optional<StateDuration> stateIdleTimeout, @NonNull Optional<StateDuration> stateLifetime) {
    /**
     * Both timeouts sit at the 100 * 365 day cap. The cap itself is accepted, so this construction
     * passes.
     */
    public static final StateTimeout MAX_VALUE = timeout(StateDuration.MAX_STATE_DURATION, StateDuration.MAX_STATE_DURATION);

    public StateTimeout {
        // At least one timeout must be set. Either one alone is allowed.
        if (stateLifetime.isEmpty() && stateIdleTimeout.isEmpty()) {
            throw new IllegalArgumentException("Lifetime and idle timeout cannot both be empty.");
        }
    }

    public Optional<Duration> lifetime() {
        return stateLifetime.map(StateDuration::duration);
    }

    public Optional<Duration> idleTimeout() {
        return stateIdleTimeout().map(StateDuration::duration);
    }

    /**
     * Throws IllegalArgumentException from StateDuration when the lifetime exceeds 100 * 365 days.
     */
    public static StateTimeout timeoutWithLifetime(Duration lifetime) {
        return new StateTimeout(Optional.empty(), Optional.of(new StateDuration(lifetime)));
    }

    public static StateTimeout timeoutWithIdleTimeout(Duration idleTimeout) {
        return new StateTimeout(Optional.of(new StateDuration(idleTimeout)), Optional.empty());
    }

    public static StateTimeout timeout(Duration idleTimeout, Duration lifetime) {
        return new StateTimeout(Optional.of(new StateDuration(idleTimeout)), Optional.of(new StateDuration(lifetime)));
    }

    /**
     * The idle timeout is required here. An empty lifetime gives an idle-only timeout, and a
     * lifetime over the cap throws IllegalArgumentException.
     */
    public static StateTimeout timeout(Duration idleTimeout, Optional<Duration> lifetime) {
        return new StateTimeout(Optional.of(new StateDuration(idleTimeout)), lifetime.map(StateDuration::new));
    }

}
