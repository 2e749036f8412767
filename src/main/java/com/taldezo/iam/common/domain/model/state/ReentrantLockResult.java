package com.taldezo.iam.common.domain.model.state;

import com.taldezo.iam.base.api.domain.model.exception.ViolationException;
import com.taldezo.iam.common.domain.service.state.StateRepositoryKey;

import java.util.Collection;
import java.util.Optional;
import java.util.Set;

import lombok.NonNull;

/**
 * The result of a reentrant lock operation.
 * <p/>
 * Objects of this type must always be queried first, using either {@link #isLockedByAnotherOwner()} or
 * {@link #lockAlreadyOwned}, before {@link #owningLockId} may be queried.
 */
public record ReentrantLockResult(boolean lockAcquired,
                                  boolean lockAlreadyOwned,

                                  @NonNull Optional<String> owningLockId,

                                  /**
                                   * The list of keys for which a lock was acquired by this lock operation.
                                   */
                                  Collection<StateRepositoryKey> keysForWhichLocksWereAcquired
) implements RetryableOperation {

    /**
     * The lock was already owned by this lockId.
     */
    public static ReentrantLockResult alreadyOwnedLock() {
        // This is not a failure, so it is not retried. The key list is empty because this call
        // locked nothing new.
        return new ReentrantLockResult(false, true, Optional.empty(), Set.of());
    }

    /**
     * The lock was not already owned by this lockId and it was freshly acquired now.
     */
    public static ReentrantLockResult acquiredLock(StateRepositoryKey... keys) {
        // Set.of rejects duplicate keys with IllegalArgumentException and null keys with
        // NullPointerException.
        return acquiredLock(Set.of(keys));
    }

    public static ReentrantLockResult acquiredLock(Collection<StateRepositoryKey> keys) {
        // An acquired result must list at least one key. Use alreadyOwnedLock when nothing new was
        // locked.
        ViolationException.checkNotEmpty(keys, "Must acquire lock for at least one key.");
        return new ReentrantLockResult(true, false, Optional.empty(), keys);
    }

    /**
     * The lock was not already owned by this lockId and cannot be owned by it as some other lockId is owning the lock.
     */
    public static ReentrantLockResult lockedBySomeoneElse(String aLockId) {
        // Only this factory fills owningLockId, with the id of the other owner. Everywhere else it
        // is empty, hence the query order described above.
        return new ReentrantLockResult(false, false, Optional.of(aLockId), Set.of());
    }

    /**
     * @return true if this lock operation failed, false if it succeeded.
     */
    public boolean isLockedByAnotherOwner() {
        // This is true only when neither flag is set, which among the factories means
        // lockedBySomeoneElse.
        return !lockAlreadyOwned && !lockAcquired;
    }

    @Override
    public boolean shouldRetry() {
        return isLockedByAnotherOwner();
    }
}
