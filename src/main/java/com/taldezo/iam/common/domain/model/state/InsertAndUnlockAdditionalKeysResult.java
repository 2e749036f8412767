package com.taldezo.iam.common.domain.model.state;

import java.util.Optional;

/**
 * Result of 'unlock and insert' operation in the repository.
 */
public record InsertAndUnlockAdditionalKeysResult(boolean acquiredOrOwnAllRequiredLocks, Optional<String> insertedValue)
        implements RetryableOperation {

    /**
     * The value already existed, so we did not update the entry in the repository.
     */
    public static InsertAndUnlockAdditionalKeysResult alreadyExists() {
        // This reports the locks as held, so an existing value ends the retry loop.
        // valueWasInserted is false here, as it is for a lock failure.
        return new InsertAndUnlockAdditionalKeysResult(true, Optional.empty());
    }

    /**
     * The value was successfully inserted and all required locks were acquired.
     */
    public static InsertAndUnlockAdditionalKeysResult inserted(String value) {
        return new InsertAndUnlockAdditionalKeysResult(true, Optional.of(value));
    }

    /**
     * One lock couldn't be acquired.
     */
    public static InsertAndUnlockAdditionalKeysResult mainKeyLockedBySomeoneElseOrDidNotOwnAllAdditionalLocks() {
        return new InsertAndUnlockAdditionalKeysResult(false, Optional.empty());
    }

    /**
     * Whether a value was inserted.
     */
    public boolean valueWasInserted() {
        return insertedValue.isPresent();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean shouldRetry() {
        // Retry only when a lock is missing. Both the inserted and already-exists cases set the
        // flag true.
        return !acquiredOrOwnAllRequiredLocks;
    }
}
