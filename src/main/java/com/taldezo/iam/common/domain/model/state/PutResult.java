package com.taldezo.iam.common.domain.model.state;

import java.util.Optional;

/**
 * Result of an attempt to put an entry in the repository.
 */
public record PutResult(Optional<String> putValue, boolean isLocked) implements RetryableOperation {

    /**
     * @return {@code PutResult} instance representing a value put into the repository.
     */
    public static PutResult put(String value) {
        return new PutResult(Optional.of(value), false);
    }

    /**
     * @return {@code PutResult} instance representing the fact that the save failed due to a lock.
     */
    public static PutResult locked() {
        return new PutResult(Optional.empty(), true);
    }

    /**
     * @return whether a value was put into the repository
     */
    public boolean valueWasPut() {
        // Among the factories only locked() leaves putValue empty, so false here means the put was
        // blocked by a lock.
        return this.putValue().isPresent();
    }

    @Override
    public boolean shouldRetry() {
        return isLocked;
    }
}
