package com.taldezo.iam.common.domain.service;

/**
 * Termination happens in two phases. terminateSession only sets the mark that
 * isSessionMarkedForTermination reports, and cookies are removed only after the remaining logic is
 * skipped.
 */
public interface SessionService {

    /**
     * Marks the session for termination, which means that execution of the remaining business logic is skipped.
     * Later, after the business logic has been skipped, cookies are removed from the response and the session is
     * actually terminated.
     */
    void terminateSession();

    /**
     * If the current REST request carries a session ID cookie, then that cookie will be removed from the response
     * even if no new session will be created. This operation has no effect if the request carried no session ID cookie.
     */
    void terminateSessionAtEndOfRestRequest();

    /**
     * Returns whether the session has been marked for termination.
     */
    boolean isSessionMarkedForTermination();

}
