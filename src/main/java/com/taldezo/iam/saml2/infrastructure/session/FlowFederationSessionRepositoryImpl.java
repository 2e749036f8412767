/*
 * Keeps the current user's FlowFederationSession as a user session attribute that is looked up and
 * removed by its class. It therefore holds at most one federation session per user session. The
 * UserSession is fetched through its Provider on every call, so each operation works on the
 * current user session. updateFederationSession refuses to overwrite a stored session that has a
 * different session ID. createNewFederationSession stores a fresh empty session before returning
 * it.
 */
package com.taldezo.iam.saml2.infrastructure.session;

import com.taldezo.iam.base.api.domain.model.exception.ViolationException;
import com.taldezo.iam.base.misc.log.LogUtil;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.flow.shared.api.domain.model.session.UserSession;
import com.taldezo.iam.saml2.domain.model.session.FlowFederationSession;
import com.taldezo.iam.saml2.domain.model.session.FlowFederationSessionRepository;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import java.util.Optional;

/**
 * An implementation of {@link FlowFederationSessionRepository}
 */
public final class FlowFederationSessionRepositoryImpl implements FlowFederationSessionRepository {
    private static final ELogger LOG = ELoggerFactory.getLogger(FlowFederationSessionRepositoryImpl.class);

    private final Provider<UserSession> userSession;

    @Inject
    public FlowFederationSessionRepositoryImpl(Provider<UserSession> userSession) {
        this.userSession = userSession;
    }

    /**
     * Gets the current federation session from the current user session if present.
     *
     * @return the current federation session
     */
    @Override
    public Optional<FlowFederationSession> getFederationSession() {
        return userSession.get().findUserSessionAttribute(FlowFederationSession.class);
    }

    @Override
    public void removeFederationSession() {
        LOG.debug("Removing flow federation session from user session");
        userSession.get().removeUserSessionAttribute(FlowFederationSession.class);
    }

    /**
     * Saves the given federation session.
     *
     * @param federationSession
     *            the session to save
     */
    @Override
    public void putFederationSession(FlowFederationSession federationSession) {
        // The session ID passes through logSafeQuote before it reaches the debug log.
        LOG.debug(String.format("Adding flow federation session with ID %s to user session", LogUtil.logSafeQuote(federationSession.getSessionId())));
        userSession.get().addUserSessionAttribute(federationSession);
    }

    @Override
    public void updateFederationSession(FlowFederationSession session) {
        LOG.debug(String.format("Updating flow federation session with ID %s in user session", LogUtil.logSafeQuote(session.getSessionId())));
        // An update is allowed only when no session is stored or the stored one has the same
        // session ID. For example, a stored session with ID "a" and an update with ID "b" throws
        // ViolationException. startSpInitiatedSlo turns that exception into its redirect fallback.
        Optional<FlowFederationSession> previousSession = getFederationSession();
        if (previousSession.isPresent() && !previousSession.get().getSessionId().equals(session.getSessionId())) {
            throw new ViolationException(
                    "Unexpected flow federation session. Expected %s, but got %s with a different session id".formatted(session, previousSession.get()));
        }

        putFederationSession(session);
    }

    @Override
    public FlowFederationSession createNewFederationSession() {
        // The empty session is stored right away, so later getFederationSession calls in the same
        // user session find it.
        var newSession = FlowFederationSession.emptySession();
        putFederationSession(newSession);
        return newSession;
    }

}
