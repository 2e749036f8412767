/*
 * Attaches a CAPTCHA challenge to step results and demands a valid solution before step methods
 * run. After a step initializes, the provider's challenge is added under the "captcha" attribute.
 * Unless enforcement applies to every call of the step, CAPTCHA_REQUIRED is also recorded in a
 * flow-wide CaptchaFlowAttribute. Before each step method, preStepMethod validates the submitted
 * solution. A valid one can mark the flow CAPTCHA_SOLVED so later steps skip the challenge, while
 * a missing or wrong one yields a retry result with a new challenge. Every collaborator is read
 * through a Provider at each use, so current session values apply.
 */
package com.taldezo.iam.flow.shared.domain.model.processor;

import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.base.api.domain.model.validation.ValidationResult;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.flow.api.domain.model.processor.FlowProcessor;
import com.taldezo.iam.flow.api.domain.model.processor.FlowProcessorResult;
import com.taldezo.iam.flow.api.domain.model.step.FlowStep;
import com.taldezo.iam.flow.api.domain.model.step.StepAction;
import com.taldezo.iam.flow.api.domain.model.step.StepResult;
import com.taldezo.iam.flow.domain.model.dynamicactivation.DynamicStepActivationStepAdapter;
import com.taldezo.iam.flow.domain.model.session.InternalFlowSession;
import com.taldezo.iam.flow.domain.model.step.GotoStepAdapter;
import com.taldezo.iam.flow.shared.api.domain.model.captcha.CaptchaProvider;
import com.taldezo.iam.flow.shared.api.domain.model.captcha.ExcludedFromCaptcha;
import com.taldezo.iam.flow.shared.application.configuration.captcha.CaptchaProcessorConfig;
import com.taldezo.iam.flow.shared.domain.model.captcha.CaptchaEnforcement;
import com.taldezo.iam.flow.shared.domain.model.captcha.CaptchaFlowAttribute;
import com.taldezo.iam.flow.shared.domain.model.captcha.CaptchaFlowState;
import com.taldezo.iam.flow.shared.domain.model.captcha.CaptchaSolution;
import com.taldezo.iam.flow.shared.domain.model.captcha.CaptchaStepError;

import jakarta.inject.Inject;

import java.util.Arrays;
import java.util.Collection;
import java.util.Optional;

@LogicForConfig(CaptchaProcessorConfig.class)
public final class CaptchaProcessor implements FlowProcessor {

	private static final ELogger LOG = ELoggerFactory.getLogger(CaptchaProcessor.class);

	private final jakarta.inject.Provider<InternalFlowSession>              flowSession;
	private final jakarta.inject.Provider<Optional<CaptchaProvider>>        captchaProvider;
	private final jakarta.inject.Provider<Optional<CaptchaSolution>>        captchaSolution;
	private final jakarta.inject.Provider<CaptchaEnforcement>				captchaEnforcement;

	@Inject
	public CaptchaProcessor(
		final jakarta.inject.Provider<InternalFlowSession> flowSession,
		final jakarta.inject.Provider<Optional<CaptchaProvider>> captchaProvider,
		final jakarta.inject.Provider<Optional<CaptchaSolution>> captchaSolution,
		final jakarta.inject.Provider<CaptchaEnforcement> captchaEnforcement
	) {
		this.flowSession = flowSession;
		this.captchaProvider = captchaProvider;
		this.captchaSolution = captchaSolution;
		this.captchaEnforcement = captchaEnforcement;
	}

	@Override
	public FlowProcessorResult postProcessInitializeStepResult(
		final StepResult initResult,
		final FlowStep currentStep
	) {
		// Without a provider the step has no challenge to show, so the result passes through.
		if (captchaProvider.get().isEmpty()) {
			return FlowProcessorResult.unchangedResult();
		}
		final Optional<CaptchaFlowAttribute> flowAttribute = flowSession.get().flowAttributes().tryGetAttribute(CaptchaFlowAttribute.class);
		// In flow-wide mode, an earlier solution exempts this step. For example, with enforcement
		// false and state CAPTCHA_SOLVED the result is unchanged, while with enforcement true a
		// challenge is always added.
		if (!captchaEnforcement.get().enforceCaptchaForStep() && flowAttribute.isPresent() && flowAttribute.get().getState().equals(CaptchaFlowState.CAPTCHA_SOLVED)) {
			return FlowProcessorResult.unchangedResult();
		}
		return createCaptchaResultIfRequired(initResult);
	}

	@Override
	public FlowProcessorResult preStepMethod(
		final FlowStep currentStep,
		final String methodName,
		final Collection<Object> arguments
	) {
		// A solution is needed when the step enforces one or the flow attribute is still
		// CAPTCHA_REQUIRED.
		if (!isCaptchaSolutionRequired()) {
			return FlowProcessorResult.unchangedResult();
		} else if (captchaProvider.get().isEmpty()) {
			LOG.info("CAPTCHA is required but the requested step doesn't have a CAPTCHA provider.");
			throw new FailureException("Current Step can't solve the required CAPTCHA");
		}

		// Empty when no solution was submitted, because the provider is known to be present here.
		final Optional<ValidationResult> validationResult = validateCaptchaSolution();

		if (validationResult.isPresent() && validationResult.get().isValid()) {
			LOG.info("Successfully solved CAPTCHA.");
			// Only flow-wide mode remembers the solution. Per-step enforcement asks again on every
			// call.
			if (!captchaEnforcement.get().enforceCaptchaForStep()) {
				flowSession.get()
					.flowAttributes()
					.putOrMergeAttribute(CaptchaFlowAttribute.captchaStateAttribute(CaptchaFlowState.CAPTCHA_SOLVED));
			}
			return FlowProcessorResult.unchangedResult();
		} else if (isGotoCall(currentStep, methodName)) {
			LOG.info("Deleting open CAPTCHA challenge because current step is exited via Goto.");
			flowSession.get().flowAttributes().removeAttribute(CaptchaFlowAttribute.class);
			return FlowProcessorResult.unchangedResult();
		}

		// Adapter steps and methods marked as excluded run even with an open challenge.
		if (!methodRequiresCaptcha(currentStep, methodName)) {
			return FlowProcessorResult.unchangedResult();
		}

		// Both branches fail the same way and differ only in what they log.
		return validationResult
			.map(result -> {
				LOG.info("CAPTCHA solution is not valid: " + validationResult);
				return captchaCheckFailed(currentStep);
			})
			.orElseGet(() -> {
				LOG.info("CAPTCHA is required, but no solution has been provided.");
				return captchaCheckFailed(currentStep);
			});
	}

	/**
	 * Both the adapter type and the exact method name "doGoto" must match.
	 */
	private static boolean isGotoCall(final FlowStep currentStep, final String methodName) {
		return currentStep instanceof GotoStepAdapter && methodName.equals("doGoto");
	}

	/**
	 * The filter guarantees a solution is present, so the orElseThrow inside map cannot throw.
	 */
	private Optional<ValidationResult> validateCaptchaSolution() {
		return captchaProvider.get()
				.filter(captchaProvider -> captchaSolution.get().isPresent())
				.map(captchaProvider -> captchaProvider.validateAnswer(captchaSolution.get().orElseThrow().solution()));
	}

	/**
	 * The retry result needs the last result's next action to send the user back to the same
	 * point. Without one no retry can be built, so it fails. The retry result is then passed on so
	 * a fresh challenge is attached.
	 */
	private FlowProcessorResult captchaCheckFailed(final FlowStep currentStep) {
		if (flowSession.get().lastResult().isEmpty() || flowSession.get().lastResult().get().nextAction().isEmpty()) {
			throw new FailureException(
					"Can't retry step because no next action is present on the last result.");
		}

		return createCaptchaResultIfRequired(currentStep.stepResultFactory()
				.failRetry(CaptchaStepError.CAPTCHA_CHECK_FAILED, flowSession.get().lastResult().orElseThrow().nextAction().orElseThrow())
				.build());
	}

	private static boolean methodRequiresCaptcha(final FlowStep currentStep, final String methodName) {
		if (currentStep instanceof GotoStepAdapter || currentStep instanceof DynamicStepActivationStepAdapter) {
			return false;
		}

		// a method annotated with @ExcludedFromCaptcha may be called without a solved CAPTCHA
		return Arrays.stream(currentStep.getClass().getMethods())
				.filter(method -> method.getName().equals(methodName))
				.findFirst()
				.map(method -> method.getAnnotation(ExcludedFromCaptcha.class))
				.isEmpty();
	}

	/**
	 * With no CaptchaFlowAttribute in the session this yields false.
	 */
	private boolean isCaptchaSolutionRequired() {
		if (captchaEnforcement.get().enforceCaptchaForStep()) {
			return true;
		}

		return flowSession.get()
				.flowAttributes()
				.tryGetAttribute(CaptchaFlowAttribute.class)
				.map(CaptchaFlowAttribute::getState)
				.map(CaptchaFlowState.CAPTCHA_REQUIRED::equals)
				.orElse(false);
	}

	private FlowProcessorResult createCaptchaResultIfRequired(final StepResult initResult) {
		final Optional<CaptchaProvider> captcha = captchaProvider.get();

		if (captcha.isEmpty()) {
			return FlowProcessorResult.unchangedResult();
		}
		// In per-step mode no flow state is written, so the attribute only tracks flow-wide
		// enforcement.
		if (!captchaEnforcement.get().enforceCaptchaForStep()) {
			flowSession.get()
					.flowAttributes()
					.putOrMergeAttribute(CaptchaFlowAttribute.captchaStateAttribute(CaptchaFlowState.CAPTCHA_REQUIRED));
		}

		// The challenge is fetched from the provider each time a result is built, including on
		// every retry.
		final StepResult newResult = initResult.toBuilder()
				.addAdditionalAttribute("captcha", captcha.get().getChallenge())
				.build();
		LOG.info("Added CAPTCHA challenge to flow result.");
		return FlowProcessorResult.changedResult(newResult);
	}
}
