package com.taldezo.iam.common.infrastructure.session;

/**
 * Ensures that the log context is initialized for the current request.
 */
public interface LogContextInitializer {

    /**
     * Initializes the log context for the request if it has not been done yet.
     */
    void ensureInitialized();

}
