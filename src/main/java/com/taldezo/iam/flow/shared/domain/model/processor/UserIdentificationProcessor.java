/*
 * Sets the flow's user from identification data that identity-providing steps put into their
 * results. For an init or step result from such a step, the extracted identity is stored on the
 * user-dependent flow session. Then either a principal is initialized from it, the matching
 * current principal is kept, or, if a different principal already exists, the user session is
 * terminated and the result is replaced by a failure. In the first two cases the result is rebuilt
 * without its internal result data.
 */
package com.taldezo.iam.flow.shared.domain.model.processor;

import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.common.api.domain.model.user.UserIdentity;
import com.taldezo.iam.common.domain.model.principal.UserPrincipal;
import com.taldezo.iam.common.domain.service.principal.UserPrincipalService;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.flow.api.domain.model.processor.FlowProcessor;
import com.taldezo.iam.flow.api.domain.model.processor.FlowProcessorResult;
import com.taldezo.iam.flow.api.domain.model.step.FlowStep;
import com.taldezo.iam.flow.api.domain.model.step.StepResult;
import com.taldezo.iam.flow.shared.api.domain.model.session.UserDependentFlowSession;
import com.taldezo.iam.flow.shared.api.domain.model.session.UserSession;
import com.taldezo.iam.flow.shared.application.configuration.processor.UserIdentificationProcessorConfig;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import static com.taldezo.iam.authentication.api.domain.model.step.IdentityProvidingFlowStep.isIdentityProvidingStep;
import static com.taldezo.iam.authentication.impl.domain.model.authentication.UserIdentificationResultData.extractUserIdentity;
import static com.taldezo.iam.authentication.impl.domain.model.authentication.UserIdentificationResultData.hasUserIdentificationData;
import static com.taldezo.iam.base.misc.log.LogUtil.logSafeQuote;
import static com.taldezo.iam.base.misc.log.LogUtil.logSafeString;
import static com.taldezo.iam.flow.api.domain.model.processor.FlowProcessorResult.changedResult;

@LogicForConfig(UserIdentificationProcessorConfig.class)
public final class UserIdentificationProcessor implements FlowProcessor {

    private static final ELogger LOG = ELoggerFactory.getLogger(UserIdentificationProcessor.class);

    /**
     * Each provider is read at each use, so changes made during a call are seen later in the same
     * call, such as the principal initialized in trySettingPrincipal.
     */
    private final Provider<UserPrincipal> principal;
    private final Provider<UserPrincipalService> userPrincipalService;
    private final Provider<UserDependentFlowSession> flowSession;
    private final Provider<UserSession> userSession;

    @Inject
    public UserIdentificationProcessor(Provider<UserPrincipal> principal, Provider<UserPrincipalService> userPrincipalService, Provider<UserDependentFlowSession> flowSession,
                                       Provider<UserSession> userSession) {
        this.principal = principal;
        this.userPrincipalService = userPrincipalService;
        this.flowSession = flowSession;
        this.userSession = userSession;
    }

    @Override
    public FlowProcessorResult postProcessInitializeStepResult(StepResult initResult, FlowStep currentStep) {
        return identifyUser(initResult, currentStep);
    }

    @Override
    public FlowProcessorResult postProcessStepResult(StepResult result, FlowStep currentStep) {
        return identifyUser(result, currentStep);
    }

    private FlowProcessorResult identifyUser(StepResult result, FlowStep currentStep) {

        // Results of other steps are passed through untouched, even if they carry identification
        // data.
        if (!isIdentityProvidingStep(currentStep)) {
            return FlowProcessorResult.unchangedResult();
        }

        if (!hasUserIdentificationData(result)) {
            return FlowProcessorResult.unchangedResult();
        } else {
            UserIdentity userId = extractUserIdentity(result);
            // The identity is stored on the flow session before the principal is checked, so it is
            // set even when the mismatch branch below fails the step.
            flowSession.get().setUserIdentity(userId);
            return trySettingPrincipal(userId, result, currentStep);
        }
    }

    private FlowProcessorResult trySettingPrincipal(UserIdentity userId, StepResult originalResult, FlowStep currentStep) {

        // No principal yet: the identified user becomes the principal.
        if (!principal.get().exists()) {
            LOG.debug("Setting user ID for principal: " + logSafeString(userId));
            userPrincipalService.get().initializePrincipal(userId);
            return resultWithoutData(originalResult);
        } else if (!principal.get().hasUserId(userId)) {
            // a different user was identified than the current principal: end the session and fail the step
            userSession.get().terminate();

            // The failure result replaces the original one, so any identification data in it does
            // not continue down the flow.
            return changedResult(currentStep.stepResultFactory().failDueToUnexpectedCall(
                    "Cannot set user principal to " + logSafeQuote(userId.id()) + " because current principal has different ID: " + logSafeQuote(principal.get().getId()))
                    .build());
        } else {
            // The same user was identified again, so the principal stays as it is.
            return resultWithoutData(originalResult);
        }
    }

    /**
     * Returns a changed result, a copy of the original built without its internal result data.
     * Both the new-principal and the matching-principal paths use it.
     */
    private FlowProcessorResult resultWithoutData(StepResult originalResult) {
        return changedResult(
                originalResult.toBuilder()
                        .withoutInternalResultData()
                        .build());
    }
}
