package com.taldezo.iam.common.domain.model.state;

import java.util.Optional;

/**
 * Result of an attempt to insert an entry in the repository.
 */
public record InsertResult(boolean isLocked, Optional<String> insertedValue) implements RetryableOperation {

    /**
     * The value already existed, so we did not update the entry in the repository.
     */
    public static InsertResult alreadyExists() {
        return new InsertResult(false, Optional.empty());
    }

    /**
     * The value was successfully inserted.
     */
    public static InsertResult inserted(String value) {
        return new InsertResult(false, Optional.of(value));
    }

    /**
     * The value already exists but was locked, so we couldn't decide whether to insert it.
     */
    public static InsertResult locked() {
        // alreadyExists and locked both carry no value. Only isLocked separates them, so
        // valueWasInserted alone cannot tell them apart.
        return new InsertResult(true, Optional.empty());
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
        return isLocked;
    }
}
