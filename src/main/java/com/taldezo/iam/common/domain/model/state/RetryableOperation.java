package com.taldezo.iam.common.domain.model.state;

/**
 * Used for operation which should be retried in a loop.
 */
public interface RetryableOperation {

    /**
     * @return Whether this operation failed due to a condition which should cause a retry.
     */
    boolean shouldRetry();
}
