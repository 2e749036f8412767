package com.taldezo.iam.common.domain.model.state;

import java.util.Optional;

/**
 * Result of 'remove and unlock' operation in the repository.
 */
public record RemoveAndUnlockResult(boolean ownedAllLocks, Optional<String> removedValue) {

    /**
     * The value was not found, so we did not remove the entry in the repository.
     */
    public static RemoveAndUnlockResult notFound() {
        // notFound reports ownedAllLocks true, so only doNotOwnAllLocks signals a lock problem. An
        // empty removedValue alone does not separate the two.
        return new RemoveAndUnlockResult(true, Optional.empty());
    }

    /**
     * The value was successfully removed.
     */
    public static RemoveAndUnlockResult removed(String value) {
        return new RemoveAndUnlockResult(true, Optional.of(value));
    }

    /**
     * The value wasn't removed because the caller doesn't own all locks.
     */
    public static RemoveAndUnlockResult doNotOwnAllLocks() {
        return new RemoveAndUnlockResult(false, Optional.empty());
    }
}
