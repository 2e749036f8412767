/*
 * Counts failed authentication attempts per authentication method on the user principal during a
 * flow, and resets the counters of verified factors once the flow succeeds. Before an
 * authentication-method-verifying step is initialized, skipped or post-processed, its method is
 * stored as the current-failed-method flow attribute, and the failure accounting later reads it
 * back, falling back to UNSPECIFIED. After each init or step result, the processor may increment
 * that method's counter, records successful factors in the flow attributes, and can add the
 * remaining attempts to the result. preFlowStarted must run before flowSucceeded, because
 * flowSucceeded throws when the successful-factors attribute is missing. In strict mode, runtime
 * exceptions thrown during the flow also count as failures of the current method.
 */
package com.taldezo.iam.flow.shared.domain.model.processor;

import com.taldezo.iam.authentication.api.domain.model.step.AuthenticationMethodVerifyingFlowStep;
import com.taldezo.iam.authentication.api.domain.model.step.AuthenticationStepResult;
import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.common.api.domain.model.authmethod.AuthenticationMethod;
import com.taldezo.iam.common.domain.model.principal.UserPrincipal;
import com.taldezo.iam.common.domain.service.principal.UserPrincipalService;
import com.taldezo.iam.core.domain.model.authentication.method.KnownAuthenticationMethods;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.flow.api.domain.model.processor.FlowProcessor;
import com.taldezo.iam.flow.api.domain.model.processor.FlowProcessorFailureResult;
import com.taldezo.iam.flow.api.domain.model.processor.FlowProcessorResult;
import com.taldezo.iam.flow.api.domain.model.session.FlowAttributeRepository;
import com.taldezo.iam.flow.api.domain.model.step.FlowStep;
import com.taldezo.iam.flow.api.domain.model.step.StepError;
import com.taldezo.iam.flow.api.domain.model.step.StepResult;
import com.taldezo.iam.flow.domain.model.step.GotoCapableStep;
import com.taldezo.iam.flow.shared.application.configuration.processor.FailedFactorAttemptsProcessorConfig;
import com.taldezo.iam.flow.shared.domain.model.session.CurrentFailedAuthenticationMethod;
import com.taldezo.iam.flow.shared.domain.model.session.SuccessfullAuthenticationFactors;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import lombok.Builder;
import lombok.Value;

import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.OptionalInt;

import static com.taldezo.iam.authentication.api.domain.model.step.AuthenticationFlowStep.asAuthFlowStep;
import static com.taldezo.iam.authentication.api.domain.model.step.AuthenticationFlowStep.isAuthFlowStep;
import static com.taldezo.iam.authentication.api.domain.model.step.AuthenticationMethodVerifyingFlowStep.asAuthMethodVerifyingFlowStep;
import static com.taldezo.iam.authentication.api.domain.model.step.AuthenticationMethodVerifyingFlowStep.isAuthMethodVerifyingFlowStep;
import static com.taldezo.iam.flow.api.domain.model.step.GenericStepError.EXTERNAL_SERVICE_UNAVAILABLE;
import static com.taldezo.iam.flow.domain.model.dynamicactivation.DynamicStepActivationStepAdapter.DynamicActivationError.INVALID_STEP_ID;
import static com.taldezo.iam.flow.domain.model.dynamicactivation.DynamicStepActivationStepAdapter.DynamicActivationError.STEP_ACTIVATION_NOT_ALLOWED;
import static com.taldezo.iam.flow.domain.model.dynamicactivation.DynamicStepActivationStepAdapter.DynamicActivationError.STEP_DEACTIVATION_NOT_ALLOWED;
import static com.taldezo.iam.flow.shared.domain.model.processor.AuthenticationStepResultValidator.enforceAuthenticationStepResultOnAuthenticationSteps;
import static com.taldezo.iam.flow.shared.domain.model.session.CurrentFailedAuthenticationMethod.currentFailedAuthMethodOf;
import static com.taldezo.iam.flow.shared.domain.model.session.SuccessfullAuthenticationFactors.initSuccessfulAuthenticationFactors;

/**
 * Keeps track of failed authentication attempts.
 *
 * <p>
 * Failed attempts of authentication method verifying steps are counted on the current principal, unless the step failed with a known non-factor error code.
 *
 * <p>
 * Successfully verified factors are recorded in the flow attributes, and their failed login counters are reset when the flow is completed successfully.
 */
@LogicForConfig(FailedFactorAttemptsProcessorConfig.class)
public final class FailedFactorAttemptsCountingProcessor implements FlowProcessor {

    private static final ELogger LOG = ELoggerFactory.getLogger(FailedFactorAttemptsCountingProcessor.class);

    /**
     * Key of the additional attribute that addRemainingAttemptsInfo puts on the step result,
     * holding the principal's remaining attempts for the current method.
     */
    private static final String REMAINING_ATTEMPTS_INFO_ATTRIBUTE = "remainingFactorAttempts";

    // TODO do not define factor errors of other modules here
    private static final List<StepError> NON_FACTOR_ERROR_CODES = List.of(
            STEP_DEACTIVATION_NOT_ALLOWED,
            STEP_ACTIVATION_NOT_ALLOWED,
            INVALID_STEP_ID,
            GotoCapableStep.GotoCapableStepError.GOTO_FAILED);

    /**
     * Errors that are counted as failed attempts only when strict counting is on; in the default
     * mode they are skipped like the non-factor codes above.
     */
    private static final List<StepError> STRICT_ONLY_ERROR_CODES = List.of(
            EXTERNAL_SERVICE_UNAVAILABLE);

    /**
     * Each collaborator is read through its provider at each use rather than captured once, so
     * every call sees the instance current for that call.
     */
    private final Provider<FailedFactorAttemptsCountingSettings> config;
    private final Provider<UserPrincipal> userPrincipal;
    private final Provider<UserPrincipalService> userPrincipalService;
    private final Provider<FlowAttributeRepository> flowAttributes;

    @Inject
    public FailedFactorAttemptsCountingProcessor(Provider<FailedFactorAttemptsCountingSettings> config,
                                                 Provider<UserPrincipal> userPrincipal,
                                                 Provider<UserPrincipalService> userPrincipalService,
                                                 Provider<FlowAttributeRepository> flowAttributes) {
        this.config = config;
        this.userPrincipal = userPrincipal;
        this.userPrincipalService = userPrincipalService;
        this.flowAttributes = flowAttributes;
    }

    @Override
    public Optional<FlowProcessorFailureResult> preFlowStarted() {
        // Seeds the successful-factors attribute at flow start; flowSucceeded later loads it and
        // fails with a FailureException if it is absent.
        flowAttributes.get().putOrMergeAttribute(initSuccessfulAuthenticationFactors());
        return Optional.empty();
    }

    @Override
    public FlowProcessorResult preInitializeStep(FlowStep currentStep) {
        // Records the step's method before initialization, so an exception thrown while the step
        // initializes is charged to this method by handleException.
        adjustFailedLoginCounterId(currentStep);
        return FlowProcessorResult.unchangedResult();
    }

    @Override
    public void onSkip(FlowStep skippedStep) {
        adjustFailedLoginCounterId(skippedStep);
    }

    @Override
    public FlowProcessorResult postProcessInitializeStepResult(StepResult initResult, FlowStep currentStep) {
        adjustFailedLoginCounterId(currentStep);
        // Must follow adjustFailedLoginCounterId, because currentFailedAuthMethod reads the
        // attribute that call just wrote; in the other order the failure would be charged to the
        // previous step's method.
        accountFailedAttempts(initResult, currentStep);
        rememberAuthFactorIfNecessary(initResult, currentStep);
        // Runs after the counter was incremented above, so the remaining attempts added to the
        // result already include this failure.
        return addRemainingAttemptsInfo(initResult, currentStep);
    }

    @Override
    public FlowProcessorResult postProcessStepResult(StepResult result, FlowStep currentStep) {
        adjustFailedLoginCounterId(currentStep);
        accountFailedAttempts(result, currentStep);
        rememberAuthFactorIfNecessary(result, currentStep);
        return addRemainingAttemptsInfo(result, currentStep);
    }

    @Override
    public void flowSucceeded() {
        SuccessfullAuthenticationFactors methods = loadSuccessfulAuthenticationFactors();
        resetFailedLoginCounters(methods);
    }

    @Override
    public void handleException(RuntimeException e) {
        // In the default mode exceptions are not counted at all.
        if (!config.get().isStrictCounting()) {
            return;
        }
        UserPrincipal principal = userPrincipal.get();
        // Unlike the post-processing path, this path reloads the principal before incrementing and
        // saves it afterward through the service. The method charged is the last one stored, which
        // may belong to an earlier step if the exception came from a non-verifying step.
        if (principal.exists()) {
            userPrincipalService.get().reloadPrincipal();
            AuthenticationMethod failedAuthMethod = currentFailedAuthMethod();
            principal.increaseFailedLogins(failedAuthMethod);
            userPrincipalService.get().savePrincipal();
        }
    }

    private SuccessfullAuthenticationFactors loadSuccessfulAuthenticationFactors() {
        // Absent only if preFlowStarted did not run for this flow, which is treated as a failure
        // rather than silently skipping the reset.
        return flowAttributes.get()
                .tryGetAttribute(SuccessfullAuthenticationFactors.class)
                .orElseThrow(() -> new FailureException("Expecting [" + SuccessfullAuthenticationFactors.class.getSimpleName() + "] to be a present flow attribute"));
    }

    private void adjustFailedLoginCounterId(FlowStep currentStep) {
        // Non-verifying steps leave the previously stored method in place.
        if (!isAuthMethodVerifyingFlowStep(currentStep)) {
            return;
        }
        AuthenticationMethodVerifyingFlowStep authStep = asAuthMethodVerifyingFlowStep(currentStep);
        flowAttributes.get().putOrMergeAttribute(
                currentFailedAuthMethodOf(authStep.getAuthenticationMethod()));
    }

    private void resetFailedLoginCounters(SuccessfullAuthenticationFactors successfulAuthenticationFactors) {
        Collection<AuthenticationMethod> authenticationFactors = successfulAuthenticationFactors.getFactors();
        // When no factor succeeded, nothing is logged and no counter is reset.
        if (authenticationFactors.isEmpty()) {
            return;
        }
        LOG.info("Resetting failed login attempts counter due to successful flow completion.");
        userPrincipal.get().resetFailedLogins(authenticationFactors);
    }

    private void accountFailedAttempts(StepResult result, FlowStep currentStep) {
        if (shouldIncrementFailedLogins(currentStep, result)) {
            // Increments the counter on the in-memory principal only; no save happens here.
            userPrincipal.get().increaseFailedLogins(currentFailedAuthMethod());
        }
    }

    private FlowProcessorResult addRemainingAttemptsInfo(StepResult result, FlowStep currentStep) {
        // Both conditions must hold: the setting is on and this result is itself a counted
        // failure, so successful or non-factor results never carry the info.
        if (config.get().isAddRemainingAttemptsInfo() && shouldIncrementFailedLogins(currentStep, result)) {
            OptionalInt remainingAttempts = userPrincipal.get().getRemainingAttempts(currentFailedAuthMethod());
            // If the principal yields no remaining count for the method, the result is returned
            // unchanged.
            if (remainingAttempts.isPresent()) {

                StepResult resultWithInfo = result.toBuilder()
                        .addAdditionalAttribute(REMAINING_ATTEMPTS_INFO_ATTRIBUTE, remainingAttempts.getAsInt())
                        .build();
                return FlowProcessorResult.changedResult(resultWithInfo);
            }
        }
        return FlowProcessorResult.unchangedResult();
    }

    private void rememberAuthFactorIfNecessary(StepResult stepResult, FlowStep currentStep) {
        // Keyed on the broader authentication-step check, not the method-verifying check. Each
        // success puts a single-factor attribute that is merged into the one seeded at flow start,
        // so factors from several steps accumulate.
        if (isAuthFlowStep(currentStep) && stepResult.isSuccess()) {
            flowAttributes.get().putOrMergeAttribute(
                    initSuccessfulAuthenticationFactors(asAuthFlowStep(currentStep).getAuthenticationMethod()));
        }
    }

    /**
     * The checks run in a fixed order and the first match decides. For example,
     * EXTERNAL_SERVICE_UNAVAILABLE returns false in the default mode but goes on to the later
     * checks under strict counting. A failed result from a step that does not verify a method is
     * never counted.
     */
    private boolean shouldIncrementFailedLogins(FlowStep currentStep, StepResult result) {
        if (!userPrincipal.get().exists())
            return false;

        if (hasKnownNonFactorErrorCode(result))
            return false;

        if (!config.get().isStrictCounting() && hasStrictOnlyErrorCode(result))
            return false;

        if (!isAuthMethodVerifyingFlowStep(currentStep))
            return false;

        // The result is validated against the step type before it is inspected as an
        // AuthenticationStepResult below.
        enforceAuthenticationStepResultOnAuthenticationSteps(result, currentStep);
        // An authentication result that failed without being flagged as a failed factor is not
        // counted. Other result types count whenever they are failures.
        if (result instanceof AuthenticationStepResult
                && !((AuthenticationStepResult) result).isFailedFactor())
            return false;

        return result.isFailure();
    }

    private static boolean hasKnownNonFactorErrorCode(StepResult result) {
        return result.error().isPresent() && NON_FACTOR_ERROR_CODES.contains(result.error().get());
    }

    private static boolean hasStrictOnlyErrorCode(StepResult result) {
        return result.error().isPresent() && STRICT_ONLY_ERROR_CODES.contains(result.error().get());
    }

    /**
     * Falls back to UNSPECIFIED when no method-verifying step has stored its method yet in this
     * flow.
     */
    private AuthenticationMethod currentFailedAuthMethod() {
        return flowAttributes.get()
                .tryGetAttribute(CurrentFailedAuthenticationMethod.class)
                .map(CurrentFailedAuthenticationMethod::getFailedAuthMethod)
                .orElse(KnownAuthenticationMethods.UNSPECIFIED);
    }

    /**
     * Immutable settings built through the generated builder; both flags are false unless they are
     * set.
     */
    @Value
    @Builder
    public static class FailedFactorAttemptsCountingSettings {

        /**
         * If true, also steps that failed due to an unavailable external service are counted, and exceptions during
         * the flow are counted as failed attempts of the current method.
         */
        boolean strictCounting;

        /**
         * If true, and if the current method failed, extend the flow response with field
         * {@value REMAINING_ATTEMPTS_INFO_ATTRIBUTE}
         */
        boolean addRemainingAttemptsInfo;
    }
}
