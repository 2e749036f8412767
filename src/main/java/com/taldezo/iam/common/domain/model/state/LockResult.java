package com.taldezo.iam.common.domain.model.state;

/**
 * Result of an attempt to lock an entry in the repository.
 */
public record LockResult(boolean lockAcquired) implements RetryableOperation {

    /**
     * The lock was not acquired, so the entry is owned by another owner.
     */
    public static LockResult alreadyLocked() {
        return new LockResult(false);
    }

    /**
     * The lock was acquired.
     */
    public static LockResult acquiredLock() {
        return new LockResult(true);
    }

    @Override
    public boolean shouldRetry() {
        // Failing to acquire the lock is the only outcome, so every non-acquired result is
        // retried.
        return !lockAcquired;
    }
}
