/*
 * Writes signing-log audit entries while the transaction-approval flow runs, and never alters a
 * step result. Both post-processing hooks return unchangedResult. Results from initialize always
 * go to auditLog, while later results first pass mustAuditLog, which drops navigation-only
 * outcomes. auditLog writes only for steps that verify an authentication method, naming the user
 * when known. flowSucceeded logs the identified user's id and throws FailureException when no
 * identity is known.
 */
package com.taldezo.iam.transactionapproval.domain.model.processor;

import com.taldezo.iam.authentication.api.domain.model.step.AuthenticationMethodVerifyingFlowStep;
import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.common.api.domain.model.user.UserIdentity;
import com.taldezo.iam.common.domain.model.user.PrincipalInfo;
import com.taldezo.iam.flow.api.domain.model.processor.FlowProcessor;
import com.taldezo.iam.flow.api.domain.model.processor.FlowProcessorResult;
import com.taldezo.iam.flow.api.domain.model.step.FlowStep;
import com.taldezo.iam.flow.api.domain.model.step.StepResult;
import com.taldezo.iam.log.api.signing.SigningLogger;
import com.taldezo.iam.transactionapproval.application.configuration.flow.DefaultTransactionApprovalFlowProcessorConfig;
import com.google.common.base.Preconditions;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import java.util.Optional;

/**
 * A class with post-processing steps for the transaction-approval flow.
 */
@LogicForConfig(DefaultTransactionApprovalFlowProcessorConfig.class)
public final class TransactionApprovalFlowProcessor implements FlowProcessor {

    /**
     * The user is looked up through the provider on each log call, so the entry reflects the
     * identity known at that moment.
     */
    private final Provider<PrincipalInfo> user;
    private final SigningLogger signingLogger;

    @Inject
    public TransactionApprovalFlowProcessor(Provider<PrincipalInfo> user, SigningLogger signingLogger) {
        this.user = user;
        this.signingLogger = signingLogger;
    }

    @Override
    public FlowProcessorResult postProcessInitializeStepResult(StepResult initResult, FlowStep currentStep) {
        auditLog(initResult, currentStep);
        return FlowProcessorResult.unchangedResult();
    }

    @Override
    public FlowProcessorResult postProcessStepResult(StepResult result, FlowStep currentStep) {
        auditLogIfNecessary(result, currentStep);
        return FlowProcessorResult.unchangedResult();
    }

    @Override
    public void flowSucceeded() {
        signingLogger.log(String.format("Successfully finished flow for user '%s'.", userIdentity()
                .map(UserIdentity::id)
                .orElseThrow(() -> new FailureException("User must be identified at this point"))));
    }

    private void auditLogIfNecessary(StepResult result, FlowStep currentStep) {
        if (mustAuditLog(result)) {
            auditLog(result, currentStep);
        }
    }

    /*
     * make sure nothing is forgotten and not to log every 'stay'
     */
    private static boolean mustAuditLog(StepResult result) {
        Preconditions.checkNotNull(result);
        // The switch expression has no default branch, so a result type added to the enum stops
        // this from compiling until it is placed in one of the two groups.
        return switch (result.type()) {
            case FAIL_GOTO, FAIL_RETRY, FAIL, INTERNAL_ERROR, SUCCESS, SKIP -> true;
            // Navigation results such as STAY, which repeat while a step waits for input, are not
            // audited here, though initialize results reach auditLog whatever their type.
            case SUBFLOW_SELECTED, GOTO, STAY -> false;
        };
    }

    /**
     * logs the result of the current step if it verifies an authentication method
     *
     * @param result:      StepResult of the current state
     * @param currentStep: the step that produced the result
     */
    private void auditLog(StepResult result, FlowStep currentStep) {
        if (!AuthenticationMethodVerifyingFlowStep.isAuthMethodVerifyingFlowStep(currentStep)) {
            return;
        }
        AuthenticationMethodVerifyingFlowStep authMethodVerifyingStep =
                AuthenticationMethodVerifyingFlowStep.asAuthMethodVerifyingFlowStep(currentStep);
        signingLogger.log(auditLogMessage(result, userIdentity(), authMethodVerifyingStep));
    }

    private static String auditLogMessage(StepResult stepResult, Optional<UserIdentity> userId,
            AuthenticationMethodVerifyingFlowStep step) {
        StringBuilder builder = new StringBuilder();
        // Example: user id u1, step description D, method m1 and a SUCCESS result with no error or
        // next action give "User 'u1' returned from 'D' for authentication method 'm1' with result
        // 'SUCCESS'."
        builder.append(userId
                .map(userIdentity -> "User '" + userIdentity.id() + "' ")
                .orElse("Unidentified user "));
        builder.append("returned from '").append(step.getDescription())
                .append("' for authentication method '")
                .append(step.getAuthenticationMethod().getId())
                .append("' with result '")
                .append(stepResult.type().name())
                .append("'.");
        // The error and the next action are appended by their enum names and only when present, so
        // a plain result ends right after the result type.
        if (stepResult.error().isPresent()) {
            builder.append(" Reason: '").append(stepResult.error().get().name())
                    .append("' (see REST API documentation for details).");
        }
        if (stepResult.nextAction().isPresent()) {
            builder.append(" Expected next action: '")
                    .append(stepResult.nextAction().get().name())
                    .append("'.");
        }
        return builder.toString();
    }

    /**
     * An empty identity makes auditLogMessage write "Unidentified user " and makes flowSucceeded
     * throw.
     */
    private Optional<UserIdentity> userIdentity() {
        return user.get().getKnownIdentity();
    }
}
