package com.taldezo.iam.common.domain.model.state;

import java.util.Optional;

/**
 * Result of an attempt of lock an entry in the repository and possibly find its associated value.
 */
public record LockAndFindResult(boolean isLockedBySomeoneElse,
                                boolean entryExists,
                                Optional<String> value) implements RetryableOperation {

    /**
     * @return {@code LockAndFindResult} instance representing a found (and locked) value.
     */
    public static LockAndFindResult found(String value) {
        return new LockAndFindResult(false, true, Optional.of(value));
    }

    /**
     * @return {@code LockAndFindResult} instance representing the fact that no value was found (and thus no lock was
     * acquired).
     */
    public static LockAndFindResult notFound() {
        // This is the only factory with entryExists false, and no lock is held.
        return new LockAndFindResult(false, false, Optional.empty());
    }

    /**
     * @return {@code LockAndFindResult} instance representing the fact that the lookup failed due to a lock held by
     * someone else.
     */
    public static LockAndFindResult lockedBySomeoneElse() {
        // entryExists is true while value is empty. Check isLockedBySomeoneElse first, or the held
        // entry looks absent.
        return new LockAndFindResult(true, true, Optional.empty());
    }

    @Override
    public boolean shouldRetry() {
        return isLockedBySomeoneElse;
    }
}
