package com.taldezo.iam.common.infrastructure.session;

import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.base.misc.log.LogUtil;
import com.taldezo.iam.common.application.configuration.state.IamSessionSameSitePolicy;
import com.taldezo.iam.common.domain.model.session.IamSession;
import com.taldezo.iam.common.domain.model.session.ReadOnlyIamSessionData;
import com.taldezo.iam.common.domain.model.session.SessionNonces;
import com.taldezo.iam.common.domain.service.session.IamSessionRepository;
import com.taldezo.iam.common.domain.service.session.IamSessionService;
import com.taldezo.iam.common.domain.service.session.SessionTicketRestore;
import com.taldezo.iam.common.infrastructure.session.IamSessionCookieHelper.IamSessionCookie;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;

import jakarta.inject.Inject;
import jakarta.inject.Provider;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.Optional;

/**
 * Looks up the IAM session named by the session cookie and falls back to restoring one from the
 * session ticket. Request, response and repository are taken from providers on every call, so each
 * call sees the current request.
 */
public final class IamSessionServiceImpl<T extends IamSession> implements IamSessionService<T> {

    private static final ELogger LOG = ELoggerFactory.getLogger(IamSessionServiceImpl.class);
    private final Provider<HttpServletRequest> request;
    private final Provider<HttpServletResponse> response;
    private final Provider<IamSessionRepository<T>> sessionRepository;
    private final Provider<SessionTicketRestore<T>> sessionTicketRestore;
    private final Provider<IamSessionSameSitePolicy> sameSitePolicy;

    @Inject
    public IamSessionServiceImpl(Provider<HttpServletRequest> request,
                                 Provider<HttpServletResponse> response,
                                 Provider<IamSessionRepository<T>> sessionRepository,
                                 Provider<SessionTicketRestore<T>> sessionTicketRestore,
                                 Provider<IamSessionSameSitePolicy> sameSitePolicy) {
        this.request = request;
        this.response = response;
        this.sessionRepository = sessionRepository;
        this.sessionTicketRestore = sessionTicketRestore;
        this.sameSitePolicy = sameSitePolicy;
    }

    @Override
    public T retrieveOrCreateSession() {
        // orElseGet creates a new session only when both the cookie lookup and the ticket restore
        // come back empty.
        return retrieveSession().orElseGet(this::createNewSession);
    }

    /**
     * Tries to get an existing session for the current user by reading the session cookie and retrieving the
     * session state from the session repository which is identified by the session state ID specified in the cookie.
     * If successful and a session was found, it makes sure that the request contains a valid nonce for the session.
     * 
     * If the session cookie could not be read or no session could be found in the session repository, it tries to
     * restore a session from an IAM session ticket. If this also fails, an empty optional is returned.
     * 
     * @return
     *         the found or restored session, if any
     */
    private Optional<T> retrieveSession() {
        Optional<IamSessionCookie> cookie = IamSessionCookieHelper.readIamSessionCookie(request.get());
        if (cookie.isEmpty()) {
            LOG.debug("No session ID cookie found in request.");
            return tryRestoringSessionFromTicket();
        }

        Optional<T> existingSession = sessionRepository.get().retrieveSession(cookie.get().sessionStateId());
        if (existingSession.isEmpty()) {
            LOG.info("No session found for session ID from cookie.");
            return tryRestoringSessionFromTicket();
        }

        T session = existingSession.get();
        // A session whose lock was not acquired is returned as it is. The nonce check and the
        // removal of expired nonces below apply only to sessions that hold the lock.
        if (!session.isLockAcquired()) {
            LOG.info("Lock could not be acquired for current IAM session");
            return existingSession;
        }

        // A session without nonces counts as an invalid nonce. This branch returns empty without
        // trying the ticket, so retrieveOrCreateSession then creates a new session.
        if (!session.sessionNonces()
            .map(nonces -> nonces.isValid(cookie.get().nonce()))
            .orElse(false)) {
            LOG.info("Session ID nonce in cookie is not valid, ignoring session ID cookie.");
            // The session is not handed to the caller, so its lock is released here.
            sessionRepository.get().unlockSession(session.sessionStateId());
            return Optional.empty();
        }

        session.userId()
            .ifPresentOrElse(userId -> LOG.debug("Found IAM session with ID " + session.sessionId().id()
                        + " in state repository for user " + LogUtil.logSafeQuote(userId) + "."),
                    () -> LOG.debug("Found IAM session with ID " + session.sessionId().id()
                        + " in state repository for unidentified user."));
        // Expired nonces are removed only from the in-memory session. They reach the repository
        // and the cookie on the next updateSession.
        existingSession.ifPresent(this::removeExpiredNonces);

        return existingSession;
    }

    /**
     * Creates a new IAM session.
     * @return
     *         the newly created session
     */
    private T createNewSession() {
        LOG.info("Created new IAM session");
        return sessionRepository.get().createNewSession();
    }

    /**
     * Tries to restore a session from the IAM session ticket.
     * 
     * @return
     *         the session for which a ticket could be restored, if applicable
     */
    private Optional<T> tryRestoringSessionFromTicket() {
        return sessionTicketRestore.get().restoreSessionFromTicket();
    }

    @Override
    public Optional<ReadOnlyIamSessionData> retrieveReadOnlySessionData() {
        // This is the read-only variant. It takes no lock and checks no nonce, and the ticket
        // fallback only extracts data without restoring a session.
        Optional<IamSessionCookie> cookie = IamSessionCookieHelper.readIamSessionCookie(request.get());
        if (cookie.isEmpty()) {
            LOG.debug("No session ID cookie found in request.");
            return sessionTicketRestore.get().extractReadOnlyDataFromSessionTicket();
        }

        Optional<ReadOnlyIamSessionData> existingSessionData =
            sessionRepository.get().retrieveReadOnlySessionData(cookie.get().sessionStateId());
        if (existingSessionData.isEmpty()) {
            LOG.info("No session found for session ID from cookie.");
            return sessionTicketRestore.get().extractReadOnlyDataFromSessionTicket();
        }

        return existingSessionData;
    }

    @Override
    public void updateSession(T session) {
        // Expired nonces are pruned before saving, so the stored state carries no expired nonces.
        // If the session has no nonces, the FailureException below is thrown after the repository
        // update has already happened, and no cookie is written.
        removeExpiredNonces(session);
        sessionRepository.get().updateSession(session);
        IamSessionCookie cookie = new IamSessionCookie(
            session.sessionStateId(),
            session.sessionNonces()
                .map(SessionNonces::current)
                .orElseThrow(() -> new FailureException("Cannot write cookie for IAM session without nonces")));
        IamSessionCookieHelper.writeIamSessionCookie(
            cookie,
            request.get(),
            response.get(),
            sameSitePolicy.get().getPolicy());
    }

    private void removeExpiredNonces(T session) {
        session.sessionNonces()
            .map(SessionNonces::withoutExpiredNonces)
            .ifPresent(session::setSessionNonces);
    }

    @Override
    public void removeSession(T session) {
        // The stored state is removed first, then the cookie, so a later request no longer finds
        // the session by its cookie.
        sessionRepository.get().removeSession(session.sessionStateId());
        IamSessionCookieHelper.deleteIamSessionCookie(request.get(), response.get());
    }

    @Override
    public void renewSessionNonce(IamSession session) {
        // Throws NoSuchElementException if the session has no nonces. The renewal is in memory
        // only until updateSession stores it and writes the new current nonce to the cookie.
        session.setSessionNonces(session.sessionNonces().orElseThrow().withRenewedNonce());
        LOG.info("Renewed session ID nonce.");
    }

}
