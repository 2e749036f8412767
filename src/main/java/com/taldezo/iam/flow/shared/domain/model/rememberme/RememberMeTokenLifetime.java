/*
 * Holds how long a remember-me token lives: an absolute lifetime plus an optional idle lifetime.
 * Negative durations are rejected at construction through Validate.isTrue, which throws
 * IllegalArgumentException, while zero is accepted.
 */
package com.taldezo.iam.flow.shared.domain.model.rememberme;

import java.time.Duration;
import java.util.Optional;

import lombok.NonNull;
import lombok.Value;
import lombok.experimental.Accessors;

import org.apache.commons.lang3.Validate;

@Value
@Accessors(fluent = true)
public class RememberMeTokenLifetime {
    @NonNull
    Duration lifetime;

    @NonNull
    Optional<Duration> idleLifetime;

    private RememberMeTokenLifetime(@NonNull final Duration lifetime, @NonNull final Optional<Duration> idleLifetime) {
        validateNonNegative(lifetime);
        idleLifetime.ifPresent(RememberMeTokenLifetime::validateNonNegative);
        this.lifetime = lifetime;
        this.idleLifetime = idleLifetime;
    }

    public static RememberMeTokenLifetime lifetime(final Duration lifetime) {
        return new RememberMeTokenLifetime(lifetime, Optional.empty());
    }

    public static RememberMeTokenLifetime lifetime(final Duration lifetime, final Duration idleLifetime) {
        return new RememberMeTokenLifetime(lifetime, Optional.of(idleLifetime));
    }

    /**
     * Bridges an Optional idle value to the other two factories. For example, (30 days,
     * Optional.of(7 days)) gives a 30-day lifetime with a 7-day idle lifetime. The orElse argument
     * is evaluated eagerly, so the idle-free instance is also built and validated when an idle
     * value is present.
     */
    public static RememberMeTokenLifetime lifetime(final Duration lifetime, final Optional<Duration> idleLifetime) {
        return idleLifetime.map(rememberMeLifetime -> lifetime(lifetime, rememberMeLifetime)).orElse(lifetime(lifetime));
    }

    private static void validateNonNegative(final Duration d) {
        Validate.isTrue(!d.isNegative());
    }
}
