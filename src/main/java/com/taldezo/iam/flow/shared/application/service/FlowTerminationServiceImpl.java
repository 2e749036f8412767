/*
 * Tears down flow and login state: abortFlow destroys the current multi-flow, and
 * clearUserSessionAndLogOut terminates sessions and empties the user session. Both first read the
 * user id from the principal. They then finalize the current step, but only if the running
 * multi-flow matches the injected type. After that they perform their teardown and finally write a
 * signed audit entry. All collaborators except the signing logger are Providers, so each get()
 * resolves its instance at call time rather than at construction.
 */
package com.taldezo.iam.flow.shared.application.service;

import com.taldezo.iam.base.api.domain.model.user.UserId;
import com.taldezo.iam.base.misc.log.LogUtil;
import com.taldezo.iam.common.api.domain.model.user.UserIdentity;
import com.taldezo.iam.common.application.service.session.SessionTerminationService;
import com.taldezo.iam.common.application.service.user.LogoutService;
import com.taldezo.iam.common.domain.model.user.PrincipalInfo;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.flow.application.service.flow.FlowTerminationService;
import com.taldezo.iam.flow.domain.model.statemachine.InternalFlow;
import com.taldezo.iam.flow.domain.service.MultiFlowManager;
import com.taldezo.iam.flow.shared.api.domain.model.session.UserSession;
import com.taldezo.iam.flow.types.api.domain.model.session.MultiFlowType;
import com.taldezo.iam.log.api.signing.SigningLogger;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import lombok.Builder;

import java.util.Optional;

/**
 * {@link FlowTerminationService} implementation.
 */
@Builder
public final class FlowTerminationServiceImpl implements FlowTerminationService, LogoutService {

    private static final ELogger LOG = ELoggerFactory.getLogger(FlowTerminationServiceImpl.class);

    private final Provider<UserSession> userSession;
    private final Provider<MultiFlowManager> flowManager;
    private final SigningLogger signingLogger;
    private final Provider<PrincipalInfo> principalInfo;
    private final Provider<SessionTerminationService> sessionTerminationService;
    private final Provider<InternalFlow> flow;
    private final Provider<MultiFlowType> multiFlowType;

    @Inject
    public FlowTerminationServiceImpl(
            Provider<UserSession> userSession,
            Provider<MultiFlowManager> flowManager,
            SigningLogger signingLogger,
            Provider<PrincipalInfo> principalInfo,
            Provider<SessionTerminationService> sessionTerminationService,
            Provider<InternalFlow> flow,
            Provider<MultiFlowType> multiFlowType
    ) {
        this.userSession = userSession;
        this.flowManager = flowManager;
        this.signingLogger = signingLogger;
        this.principalInfo = principalInfo;
        this.sessionTerminationService = sessionTerminationService;
        this.flow = flow;
        this.multiFlowType = multiFlowType;
    }

    /**
     * Returns false with no side effects when there is no current flow. Returns false without an
     * audit entry when destroyCurrentMultiFlow reports failure. Returns true only after
     * destruction succeeded and was logged.
     */
    public boolean abortFlow() {
        if (!flowManager.get().hasCurrentFlow()) {
            return false;
        }
        // Read before finalizing and destroying so the audit message can name the user; an empty
        // value selects the message without a user.
        Optional<UserId> userId = optionalUserId();

        // finalize the current step before deleting the flow
        finalizeCurrentFlowStep();

        boolean flowDestroyed = flowManager.get().destroyCurrentMultiFlow();
        if (!flowDestroyed) {
            return false;
        }

        if (userId.isPresent()) {
            signingLogger.log("Flow for user " + LogUtil.logSafeQuote(userId.get()) + " has been aborted.");
        } else {
            signingLogger.log("Flow has been aborted.");
        }

        return true;
    }

    @Override
    public void clearUserSessionAndLogOut() {
        // Unlike abortFlow there is no guard here: sessions are terminated, the user session is
        // cleared and a log entry is written even when no flow or known user exists.
        Optional<UserId> userId = optionalUserId();

        // finalize the current step before terminating the sessions and clearing the user session
        finalizeCurrentFlowStep();

        sessionTerminationService.get().terminateSessions();
        userSession.get().clear();

        if (userId.isPresent()) {
            signingLogger.log("Logout has been called for user " + LogUtil.logSafeQuote(userId.get().getValue()) + ".");
        } else {
            signingLogger.log("Logout has been called (no user associated with the current session).");
        }
    }

    /**
     * Finalizes the step only when a current multi-flow exists and its type is the same object
     * (==) as the injected MultiFlowType. Otherwise, including when no flow is current, it only
     * logs at debug level and returns.
     */
    private void finalizeCurrentFlowStep() {
        Optional<MultiFlowType> currentFlowType = flowManager.get().getCurrentMultiFlowType();
        if (currentFlowType.isPresent() && currentFlowType.get() == multiFlowType.get()) {
            flow.get().finalizeCurrentStep();
        } else {
            LOG.debug("Cannot finalize current step because the current flow is not of type " + multiFlowType.get());
        }
    }

    /**
     * Maps the principal's known identity to its id; empty when the principal has no known
     * identity.
     */
    private Optional<UserId> optionalUserId() {
        return principalInfo.get()
                .getKnownIdentity()
                .map(UserIdentity::id);
    }
}
