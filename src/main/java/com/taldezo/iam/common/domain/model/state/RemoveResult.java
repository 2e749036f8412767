package com.taldezo.iam.common.domain.model.state;

import java.util.Optional;

/**
 * Result of an attempt to remove an entry from the repository.
 */
public record RemoveResult(boolean isLocked, Optional<String> value) implements RetryableOperation {

    /**
     * @return {@code RemoveResult} instance representing a value removed from the repository.
     */
    public static RemoveResult removed(String value) {
        return new RemoveResult(false, Optional.of(value));
    }

    /**
     * @return {@code RemoveResult} instance representing the fact that the removal failed because the entry was not found.
     */
    public static RemoveResult notFound() {
        // notFound and locked both leave value empty, so valueWasRemoved is false for both. Only
        // isLocked, and so shouldRetry, marks the case worth retrying.
        return new RemoveResult(false, Optional.empty());
    }

    /**
     * @return {@code RemoveResult} instance representing the fact that the remove failed due to a lock.
     */
    public static RemoveResult locked() {
        return new RemoveResult(true, Optional.empty());
    }

    /**
     * @return whether {@link #value()} was removed.
     */
    public boolean valueWasRemoved() {
        return value().isPresent();
    }

    @Override
    public boolean shouldRetry() {
        return isLocked;
    }
}
