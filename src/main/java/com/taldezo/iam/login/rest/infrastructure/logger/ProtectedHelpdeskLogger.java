package com.taldezo.iam.login.rest.infrastructure.logger;

/**
 * Logs message to the helpdesk log, stamped with the protected REST endpoint's current request user.
 */
public interface ProtectedHelpdeskLogger {
    /**
     * The user who stamps the entry comes from the current request.
     */
    void log( String message, Object... messageArguments );
}
