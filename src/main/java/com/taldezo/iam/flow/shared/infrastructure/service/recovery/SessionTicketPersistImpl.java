/*
 * Writes the signed-in user's IAM session to the response as an encrypted cookie. persist first
 * attaches the current configuration context, then serializes the session, encrypts the text and
 * adds it as the IAM_FLOW_SESSION_TICKET cookie. A session without a user ID is skipped and no
 * cookie is written. Serializing while the current flow session has status STARTED throws, so
 * persist may be called only when no flow is in that state.
 */
package com.taldezo.iam.flow.shared.infrastructure.service.recovery;

import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.flow.domain.model.session.FlowSessionStatus;
import com.taldezo.iam.flow.domain.model.session.InternalFlowSession;
import com.taldezo.iam.flow.shared.domain.model.session.FlowBasedIamSession;
import com.taldezo.iam.flow.shared.domain.service.session.SessionTicketPersist;
import com.taldezo.iam.flow.shared.infrastructure.session.FlowBasedIamSessionSerializer;
import com.taldezo.iam.plugin.api.config.ConfigurationContext;
import com.taldezo.iam.security.util.crypto.IamCipher;

import jakarta.inject.Inject;
import jakarta.inject.Provider;
import jakarta.servlet.http.Cookie;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.Optional;

public final class SessionTicketPersistImpl implements SessionTicketPersist {

    private static final ELogger LOG = ELoggerFactory.getLogger(SessionTicketPersistImpl.class);

    private final HttpServletResponse response;
    private final HttpServletRequest request;
    private final Provider<IamCipher> cipher;
    private final Provider<FlowBasedIamSessionSerializer> mapifier;
    private final Provider<ConfigurationContext> context;


    @Inject
    public SessionTicketPersistImpl(final HttpServletResponse response,
                                    final HttpServletRequest request,
                                    final Provider<IamCipher> cipher,
                                    final Provider<FlowBasedIamSessionSerializer> mapifier,
                                    final Provider<ConfigurationContext> context) {
        this.response = response;
        this.request = request;
        this.cipher = cipher;
        this.mapifier = mapifier;
        this.context = context;
    }


    @Override
    public void persist(final FlowBasedIamSession iamSession) {
        // The context is set before serializeSession runs, so it is already on the session when it
        // is serialized.
        iamSession.setConfigurationContext(this.context.get());
        // An empty Optional from serializeSession skips encryption and cookie creation, leaving
        // the response unchanged.
        this.serializeSession(iamSession)
            .map(this.cipher.get()::encrypt)
            .map(this::createCookie)
            .ifPresent(this.response::addCookie);
    }


    private Optional<String> serializeSession(final FlowBasedIamSession session) {
        if (session.userId().isEmpty()) {
            LOG.debug("Not persisting the user session because no user ID is present");
            return Optional.empty();
        }

        final Optional<InternalFlowSession> flowSession = session.getUserSession().getCurrentFlowSession();
        // Only a current flow in STARTED status blocks persisting; no current flow or any other
        // status falls through to serialization. The exception leaves persist, so no cookie is
        // added.
        if (flowSession.isPresent() && flowSession.get().getStatus() == FlowSessionStatus.STARTED) {
            throw new FailureException("Should not persist user session while a flow is active");
        } else {
            LOG.debug("Persisting user session in session ticket");
            return Optional.of(this.mapifier.get().serializeSession(session));
        }
    }


    private Cookie createCookie(String encodedTicket) {
        // The cookie name has to match the one SessionTicketRestoreImpl reads, or the ticket is
        // never restored.
        Cookie cookie = new Cookie("IAM_FLOW_SESSION_TICKET", encodedTicket);
        // The secure flag follows the request: over HTTPS the cookie is marked secure, over plain
        // HTTP it is not. HttpOnly keeps it out of reach of page scripts.
        cookie.setSecure(this.request.isSecure());
        cookie.setHttpOnly(true);
        // The path is the context path, for example "/iam" gives "/iam"; a root deployment has an
        // empty context path, which becomes "/".
        cookie.setPath(this.request.getContextPath().isEmpty() ? "/" : this.request.getContextPath());

        return cookie;
    }

}
