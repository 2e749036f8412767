/*
 * Drives a sequence of flows that share one user session, where the sequence is held as a
 * multi-flow session. A caller prepares the first flow session, which stores the multi-flow
 * session and adds the configuration context as an attribute. The caller then starts that flow
 * and, on success, finishes it. Further flows are prepared only while the multi-flow session has a
 * next configuration hash, and each new flow session inherits the multi-flow-scoped attributes of
 * the previous one. All state lives in the user session reached through a provider, and a failure
 * or a type mismatch destroys the whole multi-flow session.
 */
package com.taldezo.iam.flow.shared.domain.service;

import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.base.api.domain.model.exception.ViolationException;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.flow.api.domain.model.session.FlowAttribute;
import com.taldezo.iam.flow.api.domain.model.session.FlowSession;
import com.taldezo.iam.flow.api.domain.model.session.MultiFlowScopedFlowAttribute;
import com.taldezo.iam.flow.api.domain.model.session.SingleFlowScopedFlowAttribute;
import com.taldezo.iam.flow.application.configuration.flow.FlowConfigHash;
import com.taldezo.iam.flow.domain.model.MultiFlowConfigurationContext;
import com.taldezo.iam.flow.domain.model.session.FlowSessionStatus;
import com.taldezo.iam.flow.domain.model.session.InternalFlowSession;
import com.taldezo.iam.flow.domain.model.session.MultiFlowSession;
import com.taldezo.iam.flow.domain.service.FlowSessionStarter;
import com.taldezo.iam.flow.domain.service.MultiFlowManager;
import com.taldezo.iam.flow.domain.service.UnexpectedMultiFlowTypeException;
import com.taldezo.iam.flow.shared.api.domain.model.session.UserSessionScopedFlowAttribute;
import com.taldezo.iam.flow.shared.domain.model.session.MultiFlowCapableUserSession;
import com.taldezo.iam.flow.types.api.domain.model.session.KnownMultiFlowType;
import com.taldezo.iam.flow.types.api.domain.model.session.MultiFlowType;
import com.taldezo.iam.plugin.api.config.ConfigurationContext;
import com.google.common.base.Preconditions;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import java.util.Optional;

import org.apache.commons.lang3.Strings;

/**
 * Implements the generic functionality for handling multiple flows in a single user session.
 * Handles the transition from one flow to the next by also transferring {@link MultiFlowScopedFlowAttribute}s to new
 * {@link FlowSession}s.
 */
public class MultiFlowManagerImpl implements MultiFlowManager {

    private final static ELogger LOG = ELoggerFactory.getLogger(MultiFlowManagerImpl.class);
    /**
     * Holds the multi-flow session and the current flow session; every method reads and writes
     * state through it rather than in fields of this class.
     */
    private final Provider<MultiFlowCapableUserSession> userSession;
    private final Provider<FlowSessionStarter> flowSessionStarter;
    private final Provider<ConfigurationContext> configurationContext;
    /**
     * Builds flow sessions from the user session and hands finished ones back to it.
     */
    private final Provider<FlowSessionUserSessionConnector> sessionConnector;

    @Inject
    public MultiFlowManagerImpl(Provider<MultiFlowCapableUserSession> userSession,
                                Provider<FlowSessionStarter> flowSessionStarter,
                                Provider<ConfigurationContext> configurationContext,
                                Provider<FlowSessionUserSessionConnector> sessionConnector) {
        this.userSession = userSession;
        this.flowSessionStarter = flowSessionStarter;
        this.configurationContext = configurationContext;
        this.sessionConnector = sessionConnector;
    }

    /**
     * An absent multi-flow session passes, as there is nothing to compare. Types are compared by
     * name, case-sensitively, so two distinct type objects with the same name match.
     */
    public void expectMultiFlowType(MultiFlowType expectedType) throws UnexpectedMultiFlowTypeException {
        Optional<MultiFlowSession> multiFlowSession = userSession.get().getMultiFlowSession();
        if (multiFlowSession.isPresent()) {
            MultiFlowType actualType = multiFlowSession.get().getType();
            if (!Strings.CS.equals(actualType.name(), expectedType.name())) {
                // The mismatching multi-flow session is destroyed before the throw, so the user
                // session is left without one.
                destroyCurrentMultiFlow();
                throw new UnexpectedMultiFlowTypeException(expectedType, actualType);
            }
        }
    }

    @Override
    public Optional<MultiFlowType> getCurrentMultiFlowType() {
        return userSession.get().getMultiFlowSession().map(MultiFlowSession::getType);
    }

    @Override
    public boolean hasCurrentFlow() {
        // Reports whether a multi-flow session exists, not whether a flow session is present.
        return userSession.get().getMultiFlowSession().isPresent();
    }

    public InternalFlowSession prepareFirstFlowSession(MultiFlowSession multiFlowSession) {
        // Refuses to start a second multi-flow session while one is already stored in the user
        // session.
        ViolationException.checkNotPresent(userSession.get().getMultiFlowSession(),
                "Cannot create new multi-flow session when one is already present");
        FlowConfigHash firstFlowConfigHash = multiFlowSession.getAllConfigHashes().getFirst();
        LOG.info("%s: Preparing first flow".formatted(sessionDescription(multiFlowSession)));
        // The flow session is created and made current before the multi-flow session is stored, so
        // a failure during creation leaves no multi-flow session behind.
        InternalFlowSession firstFlowSession = createNewFlowSession(firstFlowConfigHash);
        userSession.get().setMultiFlowSession(multiFlowSession);

        // Add the MultiFlowConfigurationContext as a flow attribute
        firstFlowSession.flowAttributes()
                .putOrMergeAttribute(
                        MultiFlowConfigurationContext.multiFlowConfigurationContext(configurationContext.get()));
        return firstFlowSession;
    }

    /**
     * Prepares the next flow session, taking over all attributes with
     * {@link MultiFlowScopedFlowAttribute} scope from the previous one.
     */
    public InternalFlowSession prepareNextFlowSession() {
        // Both the multi-flow session and its next configuration hash must be present; otherwise a
        // ViolationException is thrown.
        MultiFlowSession multiFlowSession = ViolationException
                .checkPresent(userSession.get().getMultiFlowSession(), "Cannot continue absent multi-flow session");
        FlowConfigHash nextFlowConfigHash = ViolationException
                .checkPresent(multiFlowSession.nextFlowConfigHash(),
                        "%s: Cannot prepare next flow as next flow ID is absent".formatted(
                                sessionDescription(multiFlowSession)));
        LOG.debug("%s: Preparing next flow".formatted(sessionDescription(multiFlowSession)));
        // The previous flow session is read before createNewFlowSession replaces it, and
        // orElseThrow fails if none exists. Because createNewFlowSession rejects an unterminated
        // session, finishSuccessfulFlow must have terminated the previous one first.
        FlowSession previousFlowSession = userSession.get().getCurrentFlowSession().orElseThrow();
        InternalFlowSession flowSession = createNewFlowSession(nextFlowConfigHash);
        // Only attributes copied here reach the next flow; single-flow-scoped ones stay with the
        // previous session.
        takeOverMultiFlowScopedAttributesToNextFlowSession(previousFlowSession, flowSession);
        return flowSession;
    }


    /**
     * Builds the log prefix; authentication-and-authorization flows get an "Application Access"
     * label instead of the type name.
     */
    private static String sessionDescription(MultiFlowSession multiFlowSession) {
        if (multiFlowSession.getType() == KnownMultiFlowType.AUTHENTICATION_AND_AUTHORIZATION) {
            return "Application Access for ID '%s'".formatted(multiFlowSession.getCurrentFlowId());
        }
        return "Flow with type %s and ID '%s'".formatted(multiFlowSession.getType(), multiFlowSession.getCurrentFlowId());
    }


    private static void takeOverMultiFlowScopedAttributesToNextFlowSession(FlowSession previousFlowSesison,
                                                                           FlowSession nextFlowSession) {
        // Every attribute of the previous session is scope-checked, and multi-flow-scoped ones are
        // merged into the next session with putOrMergeAttribute.
        previousFlowSesison.flowAttributes()
                .values()
                .filter(MultiFlowManagerImpl::isMultiFlowScoped)
                .forEach(nextFlowSession.flowAttributes()::putOrMergeAttribute);
    }

    private static boolean isMultiFlowScoped(FlowAttribute<?> attribute) {
        // An attribute of none of the three known scopes fails with IllegalStateException, even
        // though only the multi-flow scope is selected.
        checkNoUnexpectedType(attribute);
        return attribute instanceof MultiFlowScopedFlowAttribute;
    }

    private static void checkNoUnexpectedType(FlowAttribute<?> attribute) {
        Preconditions.checkState(attribute instanceof SingleFlowScopedFlowAttribute
                        || attribute instanceof MultiFlowScopedFlowAttribute
                        || attribute instanceof UserSessionScopedFlowAttribute,
                "Unexpected scope of a flowAttribute: " + attribute
        );
    }

    public boolean shouldContinueWithNextFlow() {
        // Yields false when there is no multi-flow session.
        return userSession.get().getMultiFlowSession().map(MultiFlowSession::hasNextFlow).orElse(false);
    }

    private InternalFlowSession createNewFlowSession(FlowConfigHash flowConfigHash) {
        // At most one unterminated flow session may exist per user session.
        ViolationException
                .checkNotPresent(userSession.get().getCurrentUnterminatedFlowSession(),
                        "Cannot create new flow session when there is an unterminated one present");
        // The connector decides, from the user session's state, whether the flow session may be
        // created; the result then becomes the current flow session.
        InternalFlowSession flowSession = sessionConnector.get().createFlowSessionFromUserSession(flowConfigHash, userSession.get());
        userSession.get().setCurrentFlowSession(flowSession);
        // The user ID is appended only when the user session has one.
        LOG.debug("Created new state machine session" + userSession.get().userId().map(uid -> " for user " + uid).orElse(""));
        return flowSession;
    }

    /**
     * Starts the current flow, unless it was already started.
     */
    public void startFlowSessionIfNotYetStarted() {
        Optional<InternalFlowSession> flowSession = userSession.get().getCurrentFlowSession();
        // A current flow session must exist, as created by prepareFirstFlowSession or
        // prepareNextFlowSession; otherwise IllegalStateException is thrown.
        Preconditions.checkState(flowSession.isPresent());
        // Once the session has reached STARTED, further calls do nothing, so it is never started
        // twice.
        if (flowSession.get().getStatus().isBefore(FlowSessionStatus.STARTED)) {
            flowSessionStarter.get().startFlowSession(flowSession.get(), this);
        }
    }

    public void finishSuccessfulFlow() {
        // The order matters. The connector first finalizes the session into the user session, then
        // the multi-flow session records its configuration hash as succeeded. Only after that is
        // the flow session terminated, which is what lets prepareNextFlowSession create the next
        // one.
        InternalFlowSession flowSession = userSession.get().getCurrentFlowSession()
                .orElseThrow(() -> new FailureException("A flow session must be present when finishing a flow!"));
        sessionConnector.get().finalizeFlowSessionToUserSession(flowSession, userSession.get());
        userSession.get().getMultiFlowSession()
                .ifPresent(m -> m.rememberSucceeded(flowSession.getFlowConfigHash()));
        flowSession.terminate();
    }

    /**
     * Destroys the current multi-flow session.
     */
    @Override
    public boolean destroyCurrentMultiFlow() {
        // Returns whatever boolean the user session reports.
        return userSession.get().destroyCurrentMultiFlow();
    }

    @Override
    public void destroyAndClearTerminatedFlowSession() {
        Optional<InternalFlowSession> flowSession = userSession.get().getCurrentFlowSession();
        // Only a session whose status is TERMINATED or later is destroyed and cleared; an earlier
        // session is left untouched.
        if (flowSession.isPresent() && !flowSession.get().getStatus().isBefore(FlowSessionStatus.TERMINATED)) {
            flowSession.get().destroy();
            userSession.get().clearCurrentFlowSession();
        }
    }

    @Override
    public Optional<InternalFlowSession> getCurrentFlowSession() {
        return userSession.get().getCurrentFlowSession();
    }

    /**
     * Finishes the current flow with success outcome.
     */
    public void handleFlowSucceeded() {
        // Only finishes the current flow; preparing the next one is left to
        // prepareNextFlowSession.
        finishSuccessfulFlow();
    }

    /**
     * Fails the current flow by destroying the current multi-flow session.
     */
    public void handleFlowFailed() {
        // Unlike the success path, nothing is finalized into the user session; the whole
        // multi-flow session is discarded.
        destroyCurrentMultiFlow();
    }

}
