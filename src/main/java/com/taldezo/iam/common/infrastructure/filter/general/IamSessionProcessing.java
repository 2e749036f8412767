package com.taldezo.iam.common.infrastructure.filter.general;

/**
 * Responsible for the IAM session processing.
 */
public interface IamSessionProcessing {

    /**
     * Updates the session context if necessary.
     */
    void updateSessionContextIfNecessary();

    /**
     * Updates the IAM session and releases the lock.
     */
    void updateIamSessionAndReleaseLock();

}
