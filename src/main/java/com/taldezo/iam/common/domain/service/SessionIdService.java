package com.taldezo.iam.common.domain.service;

/**
 * Exposes only the ID replacement; implementations decide how the previous ID is discarded.
 */
public interface SessionIdService {

    /**
     * Creates a new session ID.
     */
    void forceNewSessionId();

}
