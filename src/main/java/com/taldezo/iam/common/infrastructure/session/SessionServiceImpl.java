/*
 * Ends a user session either at once or by marking the request so that it can be ended when a REST
 * request finishes. Ending at once removes the IAM session through the session service, which also
 * deletes its cookie, and then invalidates the servlet HTTP session if there is one. The marker is
 * a request attribute, so it lasts only for the current request.
 */
package com.taldezo.iam.common.infrastructure.session;

import com.taldezo.iam.common.domain.model.session.IamSession;
import com.taldezo.iam.common.domain.service.SessionService;
import com.taldezo.iam.common.domain.service.session.IamSessionService;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;

import jakarta.inject.Inject;
import jakarta.inject.Provider;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpSession;

public final class SessionServiceImpl implements SessionService {

    private static final ELogger LOG = ELoggerFactory.getLogger(SessionServiceImpl.class);
    /**
     * Request attribute name for the end-of-request marker; package-visible, so classes in this
     * package can read it.
     */
    static final String INVALIDATE_SESSION = "invalidateSessionAtEndOfRequest";

    private final Provider<HttpServletRequest> request;
    private final Provider<IamSessionService<?>> sessionService;
    private final Provider<IamSession> iamSession;

    @Inject
    public SessionServiceImpl(final Provider<HttpServletRequest> request,
                              final Provider<IamSessionService<?>> sessionService,
                              final Provider<IamSession> iamSession) {
        this.request = request;
        this.sessionService = sessionService;
        this.iamSession = iamSession;
    }

    @Override
    public void terminateSessionAtEndOfRestRequest() {
        request.get().setAttribute(INVALIDATE_SESSION, true);
    }

    @Override
    public void terminateSession() {
        sessionService.get().removeSession(getSession());
        invalidateHttpSession();
    }

    @Override
    public boolean isSessionMarkedForTermination() {
        // Only the attribute's presence is checked, so any value set under it, even false, marks
        // the session for termination.
        return request.get().getAttribute(INVALIDATE_SESSION) != null;
    }

    /**
     * Invalidates the HTTP servlet session, if any.
     */
    private void invalidateHttpSession() {
        // Passing false means no HTTP session is created when the request has none.
        HttpSession httpSession = request.get().getSession(false);
        if (httpSession == null) {
            LOG.debug("No session to invalidate.");
            return;
        }
        // Invalidating an HTTP session that is already invalid throws IllegalStateException; it is
        // ignored because the session is already gone.
        try {
            httpSession.invalidate();
            LOG.debug("Invalidated HTTP session.");
        } catch (IllegalStateException e) {
            // ignore - nothing to do
        }
    }

    private <T extends IamSession> T getSession() {
        // Unchecked cast that lets the provided session match the type parameter of the
        // wildcard-typed session service in terminateSession.
        return (T) iamSession.get();
    }
}
