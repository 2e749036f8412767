/*
 * Hooks into the life cycle of an authentication flow. Before the flow starts it seeds an empty
 * SuccessfulAuthenticationMethods attribute. After each step result it writes a signed audit line
 * for steps that verify an authentication method, records the latest login attempt time, and adds
 * the method of each successful authentication step to that attribute. When the flow succeeds it
 * either only logs (if the user was identified at flow start) or stamps the session, updates login
 * statistics, applies the existing-session behavior if a gateway config is present, forces a new
 * session id, and logs. Success and failure are both reported as either a login or a step-up
 * action.
 */
package com.taldezo.iam.authentication.domain.model.processor;

import com.taldezo.iam.authentication.api.domain.model.step.AuthenticationFlowStep;
import com.taldezo.iam.authentication.api.domain.model.step.AuthenticationMethodVerifyingFlowStep;
import com.taldezo.iam.authentication.application.configuration.processor.DefaultAuthenticationProcessorConfig;
import com.taldezo.iam.authentication.domain.model.session.SuccessfulAuthenticationMethods;
import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.base.misc.time.TimeProvider;
import com.taldezo.iam.common.api.domain.model.user.UserIdentity;
import com.taldezo.iam.common.domain.model.principal.UserPrincipal;
import com.taldezo.iam.common.domain.service.SessionIdService;
import com.taldezo.iam.core.application.configuration.waf.AirlockGatewayConfig;
import com.taldezo.iam.flow.api.domain.model.processor.FlowProcessor;
import com.taldezo.iam.flow.api.domain.model.processor.FlowProcessorFailureResult;
import com.taldezo.iam.flow.api.domain.model.processor.FlowProcessorResult;
import com.taldezo.iam.flow.api.domain.model.session.FlowAttributeRepository;
import com.taldezo.iam.flow.api.domain.model.step.FlowStep;
import com.taldezo.iam.flow.api.domain.model.step.StepResult;
import com.taldezo.iam.flow.domain.service.session.UserIdentifiedUponFlowStart;
import com.taldezo.iam.flow.shared.api.domain.model.session.UserSession;
import com.taldezo.iam.flow.shared.domain.model.processor.FlowProcessorReporter;
import com.taldezo.iam.flow.shared.domain.model.session.SuccessfulAuthenticationTimestamp;
import com.taldezo.iam.log.api.signing.SigningLogger;
import com.taldezo.iam.login.domain.model.existingsessionbehavior.ExistingUserSessionBehaviorLogic;
import com.taldezo.iam.reporting.api.domain.model.data.Action;
import com.taldezo.iam.reporting.api.domain.model.data.ActionStatus;
import com.taldezo.iam.reporting.domain.model.ReportingDataFactory;
import com.google.common.base.Preconditions;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import java.util.Optional;

@LogicForConfig(DefaultAuthenticationProcessorConfig.class)
public final class AuthenticationFlowProcessor implements FlowProcessor {

    /**
     * Providers are resolved at each use, so the principal, attributes and session are read when a
     * hook runs, not when this object is built.
     */
    private final Provider<UserPrincipal> userPrincipal;
    private final Provider<FlowAttributeRepository> flowAttributes;
    private final Provider<UserSession> userSession;
    private final Provider<ExistingUserSessionBehaviorLogic> existingUserSessionBehavior;
    /**
     * Its single flag controls both the login statistics update on success and the recording of
     * the latest attempt after each step.
     */
    private final AuthenticationFlowProcessorSettings settings;
    private final SessionIdService sessionIdService;
    private final Provider<Optional<AirlockGatewayConfig>> airlockConfig;
    private final FlowProcessorReporter reporter;
    private final TimeProvider time;
    private final SigningLogger signingLogger;

    @Inject
    public AuthenticationFlowProcessor(final Provider<UserPrincipal> userPrincipal,
                                       final Provider<FlowAttributeRepository> flowAttributes,
                                       final Provider<UserSession> userSession,
                                       final Provider<ExistingUserSessionBehaviorLogic> existingUserSessionBehavior,
                                       final AuthenticationFlowProcessorSettings settings,
                                       final SessionIdService sessionIdService,
                                       final Provider<Optional<AirlockGatewayConfig>> airlockConfig,
                                       final FlowProcessorReporter reporter,
                                       final TimeProvider time,
                                       final SigningLogger signingLogger) {
        this.userPrincipal = userPrincipal;
        this.flowAttributes = flowAttributes;
        this.userSession = userSession;
        this.existingUserSessionBehavior = existingUserSessionBehavior;
        this.settings = settings;
        this.sessionIdService = sessionIdService;
        this.airlockConfig = airlockConfig;
        this.reporter = reporter;
        this.time = time;
        this.signingLogger = signingLogger;
    }

    /**
     * The attribute starts with no methods. Because of this, isStepup must check that the list is
     * non-empty, not just that the attribute exists. An empty Optional means flow start is never
     * refused here.
     */
    public Optional<FlowProcessorFailureResult> preFlowStarted() {
        flowAttributes.get().putOrMergeAttribute(SuccessfulAuthenticationMethods.initSuccessfulAuthenticationMethods());
        return Optional.empty();
    }

    public FlowProcessorResult postProcessInitializeStepResult(StepResult initResult, FlowStep currentStep) {
        // Results from step initialization are audit-logged whatever their type, unlike
        // postProcessStepResult, which filters by type. In both hooks the result is returned
        // unchanged.
        auditLog(initResult, currentStep);
        recordLatestAuthenticationAttempt(initResult, currentStep);
        rememberAuthMethod(initResult, currentStep);

        return FlowProcessorResult.unchangedResult();
    }

    public FlowProcessorResult postProcessStepResult(StepResult result, FlowStep currentStep) {
        // Only results of the types listed as true in mustAuditLog are logged here.
        auditLogIfNecessary(result, currentStep);
        recordLatestAuthenticationAttempt(result, currentStep);
        rememberAuthMethod(result, currentStep);

        return FlowProcessorResult.unchangedResult();
    }

    public void flowSucceeded() {
        UserPrincipal principal = userPrincipal.get();
        // When the UserIdentifiedUponFlowStart attribute exists, no timestamp, statistics, session
        // behavior or session id change happens; only the log line and the report below.
        if (userWasAlreadyIdentifiedUponFlowStart()) {
            signingLogger.log(String.format("Successfully finished flow for user '%s' who was already authenticated.", principal.getName()));
        } else {
            userSession.get().addUserSessionAttribute(new SuccessfulAuthenticationTimestamp(time.getCurrentInstant()));

            // Requires both the settings flag and an existing principal before user() is called.
            if (settings.updateLoginStatistics() && principal.exists()) {
                principal.user().updateLoginStatistics(time.getCurrentTime());
            }

            // The existing-session behavior runs only when a gateway config is provided.
            if (airlockConfig.get().isPresent()) {
                existingUserSessionBehavior.get().handleLogin(principal.getId());
            }

            // A new session id is forced only on this branch, where the user was not identified
            // when the flow started.
            sessionIdService.forceNewSessionId();
            signingLogger.log(String.format("Successfully finished flow for user '%s'.", principal.getName()));
        }

        // Runs on both branches. authenticationAction picks AUTHN_STEPUP or AUTHN_LOGIN.
        reporter.report(ReportingDataFactory.dataForAction(authenticationAction()).status(ActionStatus.SUCCESS));
    }

    public void flowFailed() {
        reporter.report(ReportingDataFactory.dataForAction(authenticationAction()).status(ActionStatus.FAILURE));
    }

    /**
     * For example, a user identified at flow start for whom no authentication step succeeded gets
     * AUTHN_LOGIN, because the method list is still empty.
     */
    private Action authenticationAction() {
        if (isStepup()) {
            return Action.AUTHN_STEPUP;
        } else {
            return Action.AUTHN_LOGIN;
        }
    }

    private boolean isStepup() {
        Optional<SuccessfulAuthenticationMethods> successfulAuthenticationMethods = flowAttributes.get().tryGetAttribute(SuccessfulAuthenticationMethods.class);
        // All three conditions must hold: the attribute exists, it holds at least one method, and
        // the user was identified at flow start.
        return successfulAuthenticationMethods.isPresent() &&
                !successfulAuthenticationMethods.get().getAuthenticationMethods().isEmpty() &&
                userWasAlreadyIdentifiedUponFlowStart();
    }

    private boolean userWasAlreadyIdentifiedUponFlowStart() {
        return flowAttributes.get().tryGetAttribute(UserIdentifiedUponFlowStart.class).isPresent();
    }

    private void auditLogIfNecessary(final StepResult result, final FlowStep currentStep) {
        if (mustAuditLog(result)) {
            auditLog(result, currentStep);
        }
    }

    private static boolean mustAuditLog(final StepResult result) {
        // Preconditions.checkNotNull throws NullPointerException for a null result.
        Preconditions.checkNotNull(result);
        // The switch expression has no default, so a new StepResultType does not compile until it
        // is sorted into logged or not logged here.
        return switch (result.type()) {
            case SUCCESS,
                 FAIL,
                 INTERNAL_ERROR,
                 FAIL_RETRY,
                 FAIL_GOTO,
                 SKIP -> true;

            // These types do not end the step's verification, so they produce no audit line.
            case SUBFLOW_SELECTED,
                 GOTO,
                 STAY -> false;
        };
    }

    private void recordLatestAuthenticationAttempt(final StepResult result, final FlowStep currentStep) {
        // All four conditions must hold. Only FAIL, FAIL_RETRY and SUCCESS count as attempts;
        // FAIL_GOTO, SKIP and INTERNAL_ERROR do not update the time.
        if (settings.updateLoginStatistics() &&
                userPrincipal.get().exists() &&
                AuthenticationMethodVerifyingFlowStep.isAuthMethodVerifyingFlowStep(currentStep) &&
                result.hasAnyType(StepResult.StepResultType.FAIL, StepResult.StepResultType.FAIL_RETRY,
                        StepResult.StepResultType.SUCCESS)) {
            userPrincipal.get().user().setLatestLoginAttempt(time.getCurrentTime());
        }
    }

    private void rememberAuthMethod(StepResult stepResult, FlowStep currentStep) {
        // Only successful results of authentication flow steps add their method. A single-method
        // attribute is merged into the repository through putOrMergeAttribute.
        if (AuthenticationFlowStep.isAuthFlowStep(currentStep) && stepResult.isSuccess()) {
            flowAttributes.get().putOrMergeAttribute(SuccessfulAuthenticationMethods.initSuccessfulAuthenticationMethods(
                    AuthenticationFlowStep.asAuthFlowStep(currentStep).getAuthenticationMethod()));
        }
    }

    private void auditLog(final StepResult result, final FlowStep currentStep) {
        // Steps that do not verify an authentication method are never audit-logged, in either
        // hook.
        if (!AuthenticationMethodVerifyingFlowStep.isAuthMethodVerifyingFlowStep(currentStep)) {
            return;
        }

        AuthenticationMethodVerifyingFlowStep authMethodVerifyingStep = AuthenticationMethodVerifyingFlowStep.asAuthMethodVerifyingFlowStep(currentStep);

        signingLogger.log(auditLogMessage(result, userIdentity(), authMethodVerifyingStep));
    }

    /**
     * Builds one sentence, for example: User 'u1' returned from 'step' for authentication method
     * 'm' with result 'FAIL'. Reason: 'E' (see REST API documentation for details). Expected next
     * action: 'N'. The reason and next-action parts are added only when present.
     */
    private static String auditLogMessage(StepResult stepResult, Optional<UserIdentity> userId, AuthenticationMethodVerifyingFlowStep step) {
        StringBuilder builder = new StringBuilder();

        // Falls back to "Unidentified user" when the principal has no identity.
        builder.append(userId.map(userIdentity -> "User '" + userIdentity.id() + "' ").orElse("Unidentified user "));
        builder.append("returned from '").append(step.getDescription()).append("' ");
        builder.append("for authentication method '").append(step.getAuthenticationMethod().getId()).append("' ");
        builder.append("with result '").append(stepResult.type().name()).append("'.");

        if (stepResult.error().isPresent()) {
            builder.append(" Reason: '").append(stepResult.error().get().name()).append("'");
            builder.append(" (see REST API documentation for details).");
        }

        if (stepResult.nextAction().isPresent()) {
            builder.append(" Expected next action: '").append(stepResult.nextAction().get().name()).append("'.");
        }

        return builder.toString();
    }

    private Optional<UserIdentity> userIdentity() {
        return userPrincipal.get().getIdentity();
    }

    @SuppressFBWarnings(justification = "generated code")
    public static AuthenticationFlowProcessorBuilder builder() {
        return new AuthenticationFlowProcessorBuilder();
    }

    /**
     * Holds the one switch read by flowSucceeded and recordLatestAuthenticationAttempt.
     */
    public record AuthenticationFlowProcessorSettings(boolean updateLoginStatistics) {
    }

    @SuppressFBWarnings(justification = "generated code")
    public static class AuthenticationFlowProcessorBuilder {
        private Provider<UserPrincipal> userPrincipal;
        private Provider<FlowAttributeRepository> flowAttributes;
        private Provider<UserSession> userSession;
        private Provider<ExistingUserSessionBehaviorLogic> existingUserSessionBehavior;
        private AuthenticationFlowProcessorSettings settings;
        private SessionIdService sessionIdService;
        private Provider<Optional<AirlockGatewayConfig>> airlockConfig;
        private FlowProcessorReporter reporter;
        private TimeProvider time;
        private SigningLogger signingLogger;

        /**
         * Package-private, so code outside the package gets a builder through
         * AuthenticationFlowProcessor.builder().
         */
        AuthenticationFlowProcessorBuilder() {
        }

        public AuthenticationFlowProcessorBuilder userPrincipal(final Provider<UserPrincipal> userPrincipal) {
            this.userPrincipal = userPrincipal;
            return this;
        }

        public AuthenticationFlowProcessorBuilder flowAttributes(final Provider<FlowAttributeRepository> flowAttributes) {
            this.flowAttributes = flowAttributes;
            return this;
        }

        public AuthenticationFlowProcessorBuilder userSession(final Provider<UserSession> userSession) {
            this.userSession = userSession;
            return this;
        }

        public AuthenticationFlowProcessorBuilder existingUserSessionBehavior(final Provider<ExistingUserSessionBehaviorLogic> existingUserSessionBehavior) {
            this.existingUserSessionBehavior = existingUserSessionBehavior;
            return this;
        }

        public AuthenticationFlowProcessorBuilder settings(final AuthenticationFlowProcessorSettings settings) {
            this.settings = settings;
            return this;
        }

        public AuthenticationFlowProcessorBuilder sessionIdService(final SessionIdService sessionIdService) {
            this.sessionIdService = sessionIdService;
            return this;
        }

        public AuthenticationFlowProcessorBuilder airlockConfig(final Provider<Optional<AirlockGatewayConfig>> airlockConfig) {
            this.airlockConfig = airlockConfig;
            return this;
        }

        public AuthenticationFlowProcessorBuilder reporter(final FlowProcessorReporter reporter) {
            this.reporter = reporter;
            return this;
        }

        public AuthenticationFlowProcessorBuilder time(final TimeProvider time) {
            this.time = time;
            return this;
        }

        public AuthenticationFlowProcessorBuilder signingLogger(final SigningLogger signingLogger) {
            this.signingLogger = signingLogger;
            return this;
        }

        public AuthenticationFlowProcessor build() {
            return new AuthenticationFlowProcessor(userPrincipal, flowAttributes, userSession,
                    existingUserSessionBehavior, settings, sessionIdService, airlockConfig, reporter, time,
                    signingLogger);
        }

        @Override
        public String toString() {
            // Prints each field with its own toString, including the providers and settings.
            return "AuthenticationFlowProcessor.AuthenticationFlowProcessorBuilder(userPrincipal=" + userPrincipal
                    + ", flowAttributes=" + flowAttributes + ", userSession=" + userSession
                    + ", existingUserSessionBehavior=" + existingUserSessionBehavior + ", settings=" + settings
                    + ", sessionIdService=" + sessionIdService + ", airlockConfig=" + airlockConfig
                    + ", reporter=" + reporter + ", time=" + time + ", signingLogger=" + signingLogger + ")";
        }
    }

}
