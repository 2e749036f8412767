/*
 * Runs one step of a flow per call and returns the flow's resulting state as a FlowResult. The
 * flow session from MultiFlowManager and the state machine from StateMachineHolder must both exist
 * before execute is called; otherwise the getters throw IllegalStateException. execute first
 * short-circuits terminal states and then checks that the configuration context has not changed.
 * It next casts the current step and its config to the requested types, calls the step method and
 * turns unexpected calls into retries where possible. Finally it feeds the result to the state
 * machine, checks it against the new state and passes it to FlowHandover.
 */
package com.taldezo.iam.flow.domain.model.statemachine.runtime;

import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.base.api.domain.model.exception.ViolationException;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.flow.api.application.configuration.step.FlowStepConfig;
import com.taldezo.iam.flow.api.domain.model.flow.FlowResult;
import com.taldezo.iam.flow.api.domain.model.step.FlowStep;
import com.taldezo.iam.flow.api.domain.model.step.GenericStepError;
import com.taldezo.iam.flow.api.domain.model.step.StepAction;
import com.taldezo.iam.flow.api.domain.model.step.StepResult;
import com.taldezo.iam.flow.domain.model.MultiFlowConfigurationContext;
import com.taldezo.iam.flow.domain.model.flow.handover.FlowHandover;
import com.taldezo.iam.flow.domain.model.result.FlowResultImpl;
import com.taldezo.iam.flow.domain.model.session.InternalFlowSession;
import com.taldezo.iam.flow.domain.model.session.StateMachineHolder;
import com.taldezo.iam.flow.domain.model.statemachine.FlowState;
import com.taldezo.iam.flow.domain.model.statemachine.FlowStateMachine;
import com.taldezo.iam.flow.domain.model.statemachine.InternalFlow;
import com.taldezo.iam.flow.domain.service.MultiFlowManager;
import com.taldezo.iam.flow.impl.domain.model.step.DefaultStepResultFactory;
import com.taldezo.iam.plugin.api.config.ConfigurationContext;
import com.google.common.base.Preconditions;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import java.util.Optional;
import java.util.function.BiFunction;
import java.util.function.Function;

import lombok.AccessLevel;
import lombok.Builder;
import lombok.RequiredArgsConstructor;

import org.apache.commons.lang3.StringUtils;

/**
 * Every collaborator is a Provider and is resolved with get() on each use, not once at
 * construction.
 */
@RequiredArgsConstructor(onConstructor=@__(@Inject))
@Builder(builderClassName="StateMachineFlowBuilder", access = AccessLevel.PUBLIC)
@SuppressWarnings("CheckReturnValue")
public final class StateMachineFlow implements InternalFlow {

	private static final ELogger LOG = ELoggerFactory.getLogger(StateMachineFlow.class);

	private final MultiFlowManager multiFlowManager;
	private final Provider<FlowHandover> flowHandover;
	private final Provider<ConfigurationContext> currentRequestsContext;
	private final Provider<FlowExceptionHandler> exceptionHandler;
	private final Provider<StepExceptionHandler> stepExceptionHandler;
	private final Provider<StateMachineHolder> stateMachineHolder;
	private final Provider<CurrentStepFactory> stepFactory;

	@Override
	public <L extends FlowStep> FlowResult execute(final Function<L, StepResult> stepMethod, final Class<L> stepType) {
		// Passing FlowStepConfig.class makes the config cast in typedCurrentStepConfig succeed for
		// any step config, so only the step type can cause an unexpected-call result.
		return execute((step, stepConfig) -> stepMethod.apply(step), stepType, FlowStepConfig.class);
	}

	/**
	 * Executes a single step of a flow.
	 *
	 * <p>It is assumed that the flow is initialized first.</p>
	 * <p>A single step calls a certain method on a certain step, processes its result in the state machine and determines what to do next.</p>
	 *
	 * @param stepMethod {@link BiFunction} that receives the current step of the flow and the current step's configuration and returns the result of that step.
	 * @param stepType the type of step the passed {@code stepMethod} is called on
	 * @param stepConfigType the step config type
	 * @param <L> the type of flow step the passed {@code stepMethod} is called on
	 * @param <C> the type of flow step-specific config the passed {@code stepMethod} expects as the 2nd parameter
	 * @return a flow result
	 */
	public <L extends FlowStep, C extends FlowStepConfig>
	FlowResult execute(final BiFunction<L, C, StepResult> stepMethod, final Class<L> stepType, Class<C> stepConfigType) {
		// A concrete class as stepType fails here with IllegalArgumentException before any session
		// or state lookup.
		Preconditions.checkArgument(stepType.isInterface(), "The provided step type must be an interface.");
		// A failed flow hands back its stored last result again without calling any step;
		// orElseThrow throws if the session holds no result.
		if (failed()) {
			return flowResult(getFlowSession().lastResult().orElseThrow());
		}

		// This branch is outside the try below, so exceptions raised here are not converted by the
		// exception handler.
		if (succeeded()) {
			exceptionHandler.get().informFlowProcessors(new RuntimeException("Cannot process request on successfully completed flow."));
			multiFlowManager.destroyCurrentMultiFlow();
			return flowResult(
					new DefaultStepResultFactory().failDueToUnexpectedCall("Cannot process request on successfully completed flow.").build());

		}

		// Any RuntimeException from the checks, the state machine or the handover is converted to
		// a FailureException; exceptions thrown by the step method itself are already turned into
		// results inside callStep.
		try {
			if (getStateMachine().hasError()) {
				throw new FailureException("An unexpected exception has occurred in the state machine. Aborting.");
			}

			assertConfigurationContextHasNotChanged();
			return executeStep(stepMethod, stepType, stepConfigType);
		} catch (final RuntimeException e) {
			throw exceptionHandler.get().toFailureException(e);
		}
	}

	/**
	 * Ensures that a multi-flow is continued with the same configuration context as the request that started it.
	 */
	private void assertConfigurationContextHasNotChanged() {
		// With no current flow session the check passes without doing anything.
		multiFlowManager.getCurrentFlowSession().ifPresent(
				flowSession -> {
					final var multiFlowConfigurationContext =
							flowSession.flowAttributes().tryGetAttribute(MultiFlowConfigurationContext.class);
					final var flowConfigContext = multiFlowConfigurationContext
							.orElseThrow(() -> new FailureException(
									"Flow session must contain the configuration context of the request that started the session."))
							.getContext();

					// Context equality relies on the equals of ConfigurationContext; any
					// difference aborts the multi-flow with ConfigurationChangeException.
					if (!flowConfigContext.equals(currentRequestsContext.get())) {
						throw new ConfigurationChangeException(
								String.format(
										"Configuration context changed from '%s' to '%s' during multi-flow."
												+ " Aborting multi-flow.",
										flowConfigContext,
										currentRequestsContext.get())
						);
					}
				}
		);
	}

	private FlowResult flowResult(final StepResult lastResult) {
		return FlowResultImpl.of(lastResult);
	}

	/**
	 * @see #execute(BiFunction, Class, Class)
	 */
	private <T extends FlowStep, C extends FlowStepConfig>
	FlowResult executeStep(final BiFunction<T, C, StepResult> stepMethod, final Class<T> stepType, Class<C> stepConfigType) {

		// The unexpected-call rewrite must run before the state machine sees the result, so that
		// the machine records a FAIL_RETRY instead of the raw failure.
		final var stepResult = changeUnexpectedCallToFailRetry(
				callStep(stepMethod, stepType, stepConfigType));
		final var flowResult = processStepResultInStateMachine(stepResult);

		// A result that reports success must coincide with the state machine now being in
		// SUCCEEDED, and vice versa; a mismatch throws ViolationException.
		if (flowResult.flowCompletedSuccessfully() != succeeded()) {
			throw new ViolationException("The success property of the flow result is inconsistent with the flow state!");
		}

		// The caller receives whatever the handover returns, which may differ from the result just
		// produced.
		return flowHandover.get().runNextFlowsIfPresent(flowResult);
	}

	@Override
	public Optional<StepAction> nextAction() {
		// Empty when the session has no result yet or the last result carries no next action.
		return getFlowSession().lastResult().flatMap(StepResult::nextAction);
	}

	@Override
	public boolean succeeded() {
		return getCurrentFlowState() == ConstantState.SUCCEEDED;
	}

	private boolean failed() {
		return getCurrentFlowState() == ConstantState.FAILED;
	}

	public FlowResult lastResult() {
		// Unlike nextAction, this throws IllegalStateException when the session has no result yet.
		return FlowResultImpl.of(getFlowSession().lastResult().orElseThrow(() -> new IllegalStateException("Flow not initialized!")));
	}

	/**
	 * @see #execute(BiFunction, Class, Class)
	 */
	@SuppressWarnings("CheckReturnValue")
	private <L extends FlowStep, C extends FlowStepConfig>
	StepResult callStep(final BiFunction<L, C, StepResult> stepMethod, final Class<L> stepType, Class<C> stepConfigType) {
		if (!getCurrentFlowState().hasStep()) {
			throw new FailureException("Attempting to call a step method on a state without a step");
		}
		// verify the step type allows the requested method to be called
		final Optional<L> typedCurrentStep = stepFactory.get().currentFlowStep(stepType);
		// A type mismatch yields an UNEXPECTED_CALL failure result rather than an exception, built
		// from the current step's own result factory.
		if (typedCurrentStep.isEmpty()) {
			return currentStep().stepResultFactory().failDueToUnexpectedCall(
					String.format(
							"attempted to invoke a %s, but the current step is a %s.",
							toHumanReadableStepLogicClassName(stepType),
							currentStep().getDescription()
					)
			).build();
		}
		// verify the same for the step config
		final var currentStepConfig = typedCurrentStepConfig(stepConfigType);
		// Same handling for a config whose class is not assignable to stepConfigType.
		if (currentStepConfig.isEmpty()) {
			return typedCurrentStep.get().stepResultFactory().failDueToUnexpectedCall(
					String.format(
							"attempted to invoke a step with config %s, but the current step's config is %s.",
								stepConfigType.getName(),
								this.currentStepConfig().getClass().getName()
							)
					).build();
		}
		// finally, call the step method
		try {
			return stepMethod.apply(typedCurrentStep.get(), currentStepConfig.get());
		} catch (final RuntimeException e) {
			// Exceptions from the step are turned into a StepResult, so they reach the state
			// machine like any other step outcome instead of aborting execute.
			return stepExceptionHandler.get().handleExceptionFromStep(e, typedCurrentStep.get());
		}
	}

	private StepResult changeUnexpectedCallToFailRetry(final StepResult stepResult) {
		// Only UNEXPECTED_CALL results that are not already FAIL_RETRY are rewritten; all others
		// pass through unchanged.
		if (
				stepResult.hasError(GenericStepError.UNEXPECTED_CALL)
				&& !stepResult.hasType(StepResult.StepResultType.FAIL_RETRY)) {

			final Optional<StepResult> lastResult = getFlowSession().lastResult();

			// Without a previous next action there is nothing to retry, so the failure is kept as
			// it is.
			if (lastResult.flatMap(StepResult::nextAction).isEmpty()) {
				return stepResult;
			}

			// The rewritten result reuses the previous result's next action and additional
			// attributes, so it points back to the action the flow was already waiting for.
			return stepResult.toBuilder()
					.type(StepResult.StepResultType.FAIL_RETRY)
					.nextAction(lastResult.get().nextAction().orElseThrow())
					.additionalAttributes(lastResult.get().additionalAttributes())
					.build();
		}
		return stepResult;
	}

	private FlowStep currentStep() {
		// Both checks throw IllegalStateException if the current state has no step.
		Preconditions.checkState(getCurrentFlowState().hasStep());
		final Optional<FlowStep> step = getCurrentFlowState().getStep();
		Preconditions.checkState(step.isPresent());
		return step.get();
	}

	private boolean hasCurrentStep() {
		// The holder is checked first, so this returns false instead of throwing when no state
		// machine exists, unlike getStateMachine.
		return stateMachineHolder.get().getStateMachine().isPresent()
				&& getCurrentFlowState().hasStep();
	}

	private <C extends FlowStepConfig> Optional<C> typedCurrentStepConfig(final Class<C> stepConfigType) {
		try {
			// A failed cast is reported as empty; currentStepConfig has already ensured the config
			// is present.
			return Optional.of(stepConfigType.cast(currentStepConfig()));
		} catch (final ClassCastException e) {
			return Optional.empty();
		}
	}

	private FlowStepConfig currentStepConfig() {
		Preconditions.checkState(getCurrentFlowState().hasStep());
		final Optional<FlowStepConfig> stepConfig = getCurrentFlowState().getStepConfig();
		Preconditions.checkState(stepConfig.isPresent());
		return stepConfig.get();
	}

	private <T extends FlowStep> String toHumanReadableStepLogicClassName(final Class<T> stepType) {
		// Splits on case changes and joins with spaces, e.g. "PasswordLoginStep" becomes "Password
		// Login Step".
		return StringUtils.join(StringUtils.splitByCharacterTypeCamelCase(stepType.getSimpleName()), ' ');
	}

	private FlowResult processStepResultInStateMachine(final StepResult result) {
		// The machine updates the session's last result, and that stored result is read back, so
		// the returned result reflects what the machine recorded rather than the input directly.
		getStateMachine().processStepResult(result);              // process the result in the state machine to move to the next state
		return flowResult(getFlowSession().lastResult().orElseThrow());// return the last result of the flow session
	}

	public FlowState getCurrentFlowState() {
		return getStateMachine().getCurrentFlowState();
	}

	private FlowStateMachine getStateMachine() {
		// The holder's Optional wraps a further getter, whose get() yields the state machine
		// itself.
		return stateMachineHolder.get().getStateMachine()
				.orElseThrow(() -> new IllegalStateException("Flow session is expected to contain state machine."))
				.get();
	}

	private InternalFlowSession getFlowSession() {
		return multiFlowManager.getCurrentFlowSession()
				.orElseThrow(() -> new IllegalStateException("Current flow session is expected to exist at this point."));
	}

	@Override
	public void finalizeCurrentStep() {
		// The guard skips finalization when there is no state machine or the current state has no
		// step, so currentStep cannot fail here.
		if (hasCurrentStep()) {
			// let the flow session finalize the current step if necessary
			getFlowSession().finalizeStepIfNecessary(currentStep());
		}
	}
}
