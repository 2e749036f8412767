package com.taldezo.iam.authentication.domain.service;

/**
 * Service defining the action to do on application access completion
 */
public interface ApplicationAccessCompletedService {
    /**
     * Handle application access completion
     */
    void handleApplicationAccessCompleted();
}
