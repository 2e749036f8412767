package com.taldezo.iam.common.domain.model.state;

import java.util.Optional;

/**
 * Result of an attempt to find an entry in the repository.
 */
public record FindResult(boolean isLocked, Optional<String> value) implements RetryableOperation {

    /**
     * @return {@code FindResult} instance representing a found value.
     */
    public static FindResult found(String value) {
        return new FindResult(false, Optional.of(value));
    }

    /**
     * @return {@code FindResult} instance representing the fact that no value was found.
     */
    public static FindResult notFound() {
        return new FindResult(false, Optional.empty());
    }

    /**
     * @return {@code FindResult} instance representing the fact that the lookup failed due to a lock.
     */
    public static FindResult locked() {
        // Locked is the only retryable state. A not-found result is final, so callers must not
        // loop just because value is empty.
        return new FindResult(true, Optional.empty());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean shouldRetry() {
        return isLocked;
    }
}
