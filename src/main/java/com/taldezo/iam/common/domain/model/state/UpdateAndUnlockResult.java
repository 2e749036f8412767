package com.taldezo.iam.common.domain.model.state;

import java.util.Optional;

/**
 * Result of 'update and unlock' operation in the repository.
 */
public record UpdateAndUnlockResult(boolean ownedAllLocks, Optional<String> updatedValue) {

    /**
     * The value was not found, so we did not update the entry in the repository.
     */
    public static UpdateAndUnlockResult notFound() {
        // notFound sets ownedAllLocks without a value, so this result differs from a lock problem.
        return new UpdateAndUnlockResult(true, Optional.empty());
    }

    /**
     * The value was successfully updated.
     */
    public static UpdateAndUnlockResult updated(String value) {
        return new UpdateAndUnlockResult(true, Optional.of(value));
    }

    /**
     * The value wasn't updated because the caller doesn't own all locks.
     */
    public static UpdateAndUnlockResult notAllLocksOwned() {
        return new UpdateAndUnlockResult(false, Optional.empty());
    }

    /**
     * @return whether {@link #updatedValue()} was updated.
     */
    public boolean valueWasUpdated() {
        // This is true only for updated(), the single factory that sets a value.
        return updatedValue().isPresent();
    }
}
