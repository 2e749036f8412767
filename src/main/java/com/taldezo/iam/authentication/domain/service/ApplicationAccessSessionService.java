/*
 * Reacts to a successful flow completion inside a multi-flow application access. It first checks
 * that the completed flow belongs to the current access. When the first flow (authentication)
 * finishes, it publishes an authentication-success event. It signals access completion once no
 * further flow remains. Afterwards it persists the user session if persistence is available. All
 * collaborators are injected as providers and resolved at call time, so each call sees the current
 * session and flow state.
 */
package com.taldezo.iam.authentication.domain.service;

import com.taldezo.iam.authentication.domain.model.event.AuthenticationFlowEventFactory;
import com.taldezo.iam.authentication.domain.model.session.SuccessfulAuthenticationMethods;
import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.base.api.domain.model.exception.ViolationException;
import com.taldezo.iam.base.misc.log.LogUtil;
import com.taldezo.iam.common.domain.model.user.PrincipalInfo;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.flow.application.configuration.flow.FlowConfigHash;
import com.taldezo.iam.flow.domain.model.session.InternalFlowSession;
import com.taldezo.iam.flow.domain.model.session.MultiFlowSession;
import com.taldezo.iam.flow.domain.service.FlowCompletionService;
import com.taldezo.iam.flow.shared.domain.model.session.FlowBasedIamSession;
import com.taldezo.iam.flow.shared.domain.service.session.SessionTicketPersist;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import java.util.Optional;

public final class ApplicationAccessSessionService implements FlowCompletionService {

    private static final ELogger LOG = ELoggerFactory.getLogger(ApplicationAccessSessionService.class);

    private final Provider<PrincipalInfo> user;
    private final Provider<AuthenticationFlowEventFactory> eventFactory;
    private final Provider<Optional<MultiFlowSession>> multiFlowSession;
    private final Provider<Optional<SessionTicketPersist>> userSessionPersistence;
    private final Provider<InternalFlowSession> flowSession;
    private final Provider<FlowBasedIamSession> userSession;
    private final Provider<ApplicationAccessCompletedService> accessCompletedService;

    @Inject
    public ApplicationAccessSessionService(
            Provider<PrincipalInfo> user,
            Provider<AuthenticationFlowEventFactory> eventFactory,
            Provider<Optional<MultiFlowSession>> multiFlowSession,
            Provider<Optional<SessionTicketPersist>> userSessionPersistence,
            Provider<InternalFlowSession> flowSession,
            Provider<FlowBasedIamSession> userSession,
            Provider<ApplicationAccessCompletedService> accessCompletedService
    ) {
        this.user = user;
        this.eventFactory = eventFactory;
        this.multiFlowSession = multiFlowSession;
        this.userSessionPersistence = userSessionPersistence;
        this.flowSession = flowSession;
        this.userSession = userSession;
        this.accessCompletedService = accessCompletedService;
    }

    @Override
    public void handleSuccessfulFlowCompletion() {
        // Without a multi-flow session, nothing happens at all: no membership check, no event and
        // no persistence.
        if (multiFlowSession.get().isEmpty()) {
            return;
        }
        // The first get resolves the provider and the second unwraps the Optional, which the check
        // above has shown to be non-empty.
        final MultiFlowSession session = multiFlowSession.get().get();
        LOG.debug("Handling authorization session for application " + LogUtil.quote(session.getCurrentFlowId()));

        final FlowConfigHash completedFlowConfigHash = flowSession.get().getFlowConfigHash();
        // The completed flow's hash must be one of the session's hashes. Otherwise a
        // ViolationException aborts processing before anything is persisted.
        if (!session.getAllConfigHashes().contains(completedFlowConfigHash)) {
            throw new ViolationException("Completed a flow that is not part of current application access");
        } else if (session.getAllConfigHashes().getFirst().equals(completedFlowConfigHash)) {
            // The first hash counts as the authentication flow. For example, with hashes [A, Z],
            // completing A comes here, while completing Z signals access completion directly at
            // the else branch.
            handleAuthenticationFlowCompleted(session);
        } else {
            accessCompletedService.get().handleApplicationAccessCompleted();
        }

        // This runs after either branch, so changes made by the handlers are saved. It is skipped
        // if any earlier step throws.
        userSessionPersistence.get().ifPresent(persistence -> persistence.persist(userSession.get()));
    }

    private void handleAuthenticationFlowCompleted(MultiFlowSession session) {
        LOG.debug("Handling completed authentication flow for application " + LogUtil.quote(session.getCurrentFlowId()));
        publishAuthenticationFlowSuccessfullyCompleted(loadSuccessfulAuthenticationMethods());
        // While another flow follows, completion is deferred. It is signalled once that later flow
        // completes and takes the else branch in handleSuccessfulFlowCompletion.
        if (session.hasNextFlow()) {
            LOG.debug("Continuing with authorization flow");
        } else {
            accessCompletedService.get().handleApplicationAccessCompleted();
        }
    }

    private SuccessfulAuthenticationMethods loadSuccessfulAuthenticationMethods() {
        // SuccessfulAuthenticationMethods must be a flow attribute. If it is absent, a
        // FailureException is thrown, so no event is published and access completion is not
        // signalled.
        return flowSession.get().flowAttributes().tryGetAttribute(SuccessfulAuthenticationMethods.class)
                .orElseThrow(() -> new FailureException("Expecting [" + SuccessfulAuthenticationMethods.class.getSimpleName() + "] to be a present flow attribute"));
    }

    private void publishAuthenticationFlowSuccessfullyCompleted(SuccessfulAuthenticationMethods authMethods) {
        // orElseThrow raises NoSuchElementException when the principal has no authenticated
        // identity, which also stops the completion handling.
        eventFactory.get().publishAuthenticationFlowSuccessfullyCompletedEvent(
                user.get().getAuthenticatedIdentity().orElseThrow(), authMethods.getAuthenticationMethods());
    }
}
