/*
 * Builds a Spring State Machine for a configured flow and returns it wrapped with the controller
 * whose handlers every action calls. Each step config, including the steps inside every selection
 * subflow, becomes a state whose entry action pre-processes the step and sends the event derived
 * from its result. Transitions link CREATED to the first step, each step to the next, the last
 * step to SUCCEEDED, selection steps into their subflows by option name, every step to FAILED, and
 * the computed goto pairs to each other. Every action is paired with errorHandler, which sends an
 * internal-error event and records the exception, and a listener then logs that error.
 */
package com.taldezo.iam.flow.infrastructure.factories;

import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.base.api.domain.model.exception.ViolationException;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.elog.api.LogTypes;
import com.taldezo.iam.flow.api.application.configuration.selection.SelectionFlowStepConfig;
import com.taldezo.iam.flow.api.application.configuration.sequence.FlowStepSequence;
import com.taldezo.iam.flow.api.application.configuration.step.FlowStepConfig;
import com.taldezo.iam.flow.api.domain.model.selection.Option;
import com.taldezo.iam.flow.api.domain.model.step.FlowStep;
import com.taldezo.iam.flow.api.domain.model.step.StepId;
import com.taldezo.iam.flow.api.domain.model.step.StepResult;
import com.taldezo.iam.flow.domain.model.event.StateMachineFlowEvent;
import com.taldezo.iam.flow.domain.model.statemachine.BasicFlowEvent;
import com.taldezo.iam.flow.domain.model.statemachine.FlowState;
import com.taldezo.iam.flow.domain.model.statemachine.StateMachineController;
import com.taldezo.iam.flow.domain.model.statemachine.StateMachineFactory;
import com.taldezo.iam.flow.domain.model.statemachine.runtime.ConstantState;
import com.taldezo.iam.flow.domain.model.statemachine.runtime.FlowEventFactory;
import com.taldezo.iam.flow.domain.model.statemachine.spring.CurrentAndNextStepAction;
import com.taldezo.iam.flow.domain.model.statemachine.spring.CurrentStepAction;
import com.taldezo.iam.flow.domain.model.statemachine.spring.SequentialAction;
import com.taldezo.iam.flow.domain.model.statemachine.spring.SpringFlowStateMachine;
import com.taldezo.iam.flow.domain.model.statemachine.spring.StateMachineUtil;
import com.taldezo.iam.flow.domain.model.statemachine.spring.StepContext;
import com.taldezo.iam.flow.domain.model.step.FlowStepConditionChecker;
import com.taldezo.iam.flow.impl.domain.model.step.DefaultStepResultFactory;
import com.taldezo.iam.flow.impl.domain.model.step.SelectedOption;

import jakarta.inject.Inject;

import java.util.List;
import java.util.Optional;

import org.apache.commons.lang3.Validate;
import org.springframework.beans.factory.support.StaticListableBeanFactory;
import org.springframework.statemachine.StateMachine;
import org.springframework.statemachine.action.Action;
import org.springframework.statemachine.config.StateMachineBuilder;
import org.springframework.statemachine.listener.StateMachineListenerAdapter;

import reactor.core.publisher.Mono;

/**
 * The flow step state machine factory.
 */
public final class SpringStateMachineFactory implements StateMachineFactory {
	/**
	 * Shared by errorHandler and the listener class, which both log at error level.
	 */
	private static final ELogger LOG = ELoggerFactory.getLogger(SpringStateMachineFactory.class);
	private final StepContextFactory stepContextFactory;

	/**
	 * The constructor.
	 *
	 * @param stepContextFactory the step context factory
	 */
	@Inject
	public SpringStateMachineFactory(final StepContextFactory stepContextFactory) {
		this.stepContextFactory = stepContextFactory;
	}

	/**
	 * Creates a flow step state machine.
	 *
	 * @param steps      the steps
	 * @param controller the state machine controller
	 *
	 * @return the flow step state machine
	 */
	@Override
	public SpringFlowStateMachine create(final List<FlowStepConfig> steps, final StateMachineController controller) {
		// Rejects an empty list up front; otherwise getFirst below would throw
		// NoSuchElementException.
		ViolationException.checkNotEmpty(steps, "At least one step must be configured.");
		// The cache holds contexts for the top-level steps and, recursively, for every selection
		// subflow step, while stepContexts below keeps only the top-level steps in configured
		// order.
		final StepContextCache stepContextCache = stepContextFactory.createStepContextCache(steps);
		final List<StepContext> stepContexts = stepContextCache.mapToStepContexts(steps);

		final StateMachineBuilder.Builder<FlowState, StateMachineFlowEvent> builder = StateMachineBuilder.builder();
		try {
			// An empty StaticListableBeanFactory gives the machine a bean factory without needing
			// an application context.
			builder.configureConfiguration().withConfiguration().beanFactory(new StaticListableBeanFactory());
			// SUCCEEDED and FAILED are both end states, so reaching either finishes the machine.
			builder.configureStates().withStates()
					.initial(ConstantState.CREATED)
					.end(ConstantState.SUCCEEDED)
					.end(ConstantState.FAILED)
					.state(ConstantState.SUCCEEDED);

			// Only this first top-level step gets the preProcessFirstStep entry action; all other
			// states use preProcessStep.
			final StepContext firstStepContext = stepContexts.getFirst();
			// States are registered for all contexts, subflow steps included, before any
			// transition refers to them.
			addStatesForSteps(stepContextCache.getOrderedStepContexts(), firstStepContext, builder, controller);
			wireInitialState(firstStepContext, builder);
			// Optional.empty marks the main sequence, so its last step leads to SUCCEEDED rather
			// than to a following step.
			wireFlowStates(Optional.empty(), stepContexts, builder, controller, stepContextCache);
			wireGotoTransitions(controller, stepContextCache, builder);
		} catch (final Exception e) {
			// Checked exceptions from the builder API and the ViolationException from
			// ensureSuccessState all end up wrapped here.
			throw new FailureException(e);
		}

		final StateMachine<FlowState, StateMachineFlowEvent> stateMachine = builder.build();
		stateMachine.addStateListener(new TransitionStateMachineListener());
		return new SpringFlowStateMachine(stateMachine, controller);
	}

	/**
	 * Each origin/target pair computed from the cache gets a goto and a fail-goto transition
	 * through the overload below.
	 */
	private static void wireGotoTransitions(final StateMachineController controller, final StepContextCache stepContextCache, final StateMachineBuilder.Builder<FlowState, StateMachineFlowEvent> builder) throws Exception {
		// wire the goto transitions for every origin/target pair
		for (final GotoFactory.GotoPair gotoPair : GotoFactory.computeAllGotoPairs(stepContextCache)) {
			wireGotoTransitions(gotoPair.origin(), gotoPair.target(), builder, controller);
		}
	}

	private static void addStatesForSteps(final List<StepContext> stepContexts, final StepContext firstStepContext, final StateMachineBuilder.Builder<FlowState, StateMachineFlowEvent> builder, final StateMachineController controller) throws Exception {
		for (final StepContext stepContext : stepContexts) {
			// Compared by state id, so any other context whose state has the same id would also
			// get the first-step entry action.
			if (stepContext.getFlowState().getId().equals(firstStepContext.getFlowState().getId())) {
				builder.configureStates().withStates()
						.stateEntry(stepContext.getFlowState(), entryAction(stepContext, controller::preProcessFirstStep), errorHandler());
			} else {
				builder.configureStates().withStates()
						.stateEntry(stepContext.getFlowState(), entryAction(stepContext, controller::preProcessStep), errorHandler());
			}
		}
	}

	/**
	 * FLOW_STARTED is the only way out of CREATED, so nothing runs until that event is sent.
	 */
	private static void wireInitialState(final StepContext firstStep, final StateMachineBuilder.Builder<FlowState, StateMachineFlowEvent> builder) throws Exception {
		builder.configureTransitions().withExternal()
				.source(ConstantState.CREATED)
				.target(firstStep.getFlowState())
				.event(BasicFlowEvent.FLOW_STARTED);
	}

	/**
	 * Wires one sequence: for steps A, B, C with no subsequent step, A goes to B, B goes to C and
	 * C goes to SUCCEEDED; for a subflow X, Y with subsequent step N, Y goes to N instead. This
	 * method, wireConsecutiveSteps and wireSelectionSubflows call each other, so nested selections
	 * are wired to any depth.
	 */
	private static void wireFlowStates(final Optional<StepContext> subsequentStepContext,
									   final List<StepContext> stepContexts,
									   final StateMachineBuilder.Builder<FlowState, StateMachineFlowEvent> builder,
									   final StateMachineController controller,
									   final StepContextCache stepContextCache
	) throws Exception {
		// Throws for an empty main flow or an empty subflow, which getLast and getFirst below
		// would otherwise fail on.
		Validate.notEmpty(stepContexts, "There must be at least one flow step for both the main flow and for selection subflows!");
		// the original step state is able to stay and can fail
		for (final StepContext stepContext : stepContexts) {
			wireStayAndFailed(builder, stepContext, controller);
		}
		// each step can navigate to the next one
		for (int i = 0; i < stepContexts.size() - 1; i++) {
			// Passing the next context marks these transitions as not final, so their actions
			// never call handleFlowSucceeded.
			wireConsecutiveSteps(stepContexts.get(i), stepContexts.get(i + 1).getFlowState(), Optional.of(stepContexts.get(i + 1)), builder, controller, stepContextCache);
		}
		final StepContext lastStepContext = stepContexts.getLast();
		// the last step state can navigate to the subsequent step or to flow success
		if (subsequentStepContext.isPresent()) {
			// the last step navigates into subsequent steps (part of a selection)
			wireConsecutiveSteps(lastStepContext, subsequentStepContext.get().getFlowState(), subsequentStepContext, builder, controller, stepContextCache);
		} else {
			// the last step navigates to flow success
			wireConsecutiveSteps(lastStepContext, ConstantState.SUCCEEDED, Optional.empty(), builder, controller, stepContextCache);
		}
	}

	/**
	 * Two external transitions per pair, one for the goto event and one for the fail-goto event,
	 * each keyed by the target's step ID and calling the matching controller handler with both
	 * contexts.
	 */
	private static void wireGotoTransitions(final StepContext from, final StepContext to, final StateMachineBuilder.Builder<FlowState, StateMachineFlowEvent> builder, final StateMachineController controller) throws Exception {
		builder.configureTransitions().withExternal()
				.source(from.getFlowState())
				.target(to.getFlowState())
				.event(FlowEventFactory.flowEventForGoto(getTargetStepId(to)))
				.action(CurrentAndNextStepAction.currentAndNextStepAction(controller::handleGoto, from, to), errorHandler())
				.and().withExternal()
				.source(from.getFlowState())
				.target(to.getFlowState())
				.event(FlowEventFactory.flowEventForFailGoto(getTargetStepId(to)))
				.action(CurrentAndNextStepAction.currentAndNextStepAction(controller::handleFailGoto, from, to), errorHandler());
	}

	private static StepId getTargetStepId(final StepContext stepContext) {
		// A goto target without a step ID cannot be addressed by an event, so wiring fails with
		// FailureException.
		return stepContext.getConfig().getStepId().orElseThrow(() -> new FailureException("Target step must have a Step ID"));
	}

	/**
	 * Retry and stay are internal transitions, so the state is not exited or re-entered and its
	 * entry action does not run again. Plain failure and internal error both move to FAILED with
	 * the same action.
	 */
	private static void wireStayAndFailed(final StateMachineBuilder.Builder<FlowState, StateMachineFlowEvent> builder, final StepContext stepContext, final StateMachineController controller) throws Exception {
		// Set Retry, Stay and Failed actions
		builder.configureTransitions().withInternal()
				.source(stepContext.getFlowState())
				.event(BasicFlowEvent.STEP_FAILED_RETRY)
				.action(CurrentStepAction.currentStepAction(controller::handleStepFailedRetry, stepContext), errorHandler())
				.and().withInternal()
				.source(stepContext.getFlowState())
				.event(BasicFlowEvent.STEP_STAY)
				.action(CurrentStepAction.currentStepAction(controller::handleStepStay, stepContext), errorHandler())
				.and().withExternal()
				.source(stepContext.getFlowState())
				.target(ConstantState.FAILED)
				.event(BasicFlowEvent.STEP_FAILED)
				.action(stepFailedAndFlowFailedAction(controller, stepContext), errorHandler())
				.and().withExternal()
				.source(stepContext.getFlowState())
				.target(ConstantState.FAILED)
				.event(BasicFlowEvent.STEP_INTERNAL_ERROR)
				.action(stepFailedAndFlowFailedAction(controller, stepContext), errorHandler());
	}

	/**
	 * Runs handleStepFailed before handleFlowFailed for the failing step.
	 */
	private static SequentialAction stepFailedAndFlowFailedAction(final StateMachineController controller, final StepContext failingStep) {
		return SequentialAction.builder()
				.action(CurrentStepAction.currentStepAction(controller::handleStepFailed, failingStep))
				.action(CurrentStepAction.currentStepAction(controller::handleFlowFailed, failingStep))
				.build();
	}

	/**
	 * Every step can be skipped to nextState, but only non-selection steps get a CONTINUE
	 * transition; a selection step leaves on success through one of its subflow events instead.
	 */
	private static void wireConsecutiveSteps(final StepContext currentStepContext,
											 final FlowState nextState,
											 final Optional<StepContext> nextStepContext,
											 final StateMachineBuilder.Builder<FlowState, StateMachineFlowEvent> builder,
											 final StateMachineController controller,
											 final StepContextCache stepContextCache
	) throws Exception {
		final FlowStepConfig currentConfig = currentStepContext.getConfig();
		final FlowState currentState = currentStepContext.getFlowState();
		builder.configureTransitions().withExternal()
				.source(currentState)
				.target(nextState)
				.event(BasicFlowEvent.STEP_SKIP)
				.action(skipTransitionAction(currentStepContext, nextState, nextStepContext, controller), errorHandler());

		if (currentConfig instanceof final SelectionFlowStepConfig selectionStepConfig) {
			// go into every subflow of the selection
			wireSelectionSubflows(builder, controller, selectionStepConfig, currentStepContext, nextStepContext, stepContextCache);
		} else {
			builder.configureTransitions().withExternal()
					.source(currentState)
					.target(nextState)
					.event(BasicFlowEvent.CONTINUE)
					.action(successTransitionAction(currentStepContext, nextState, nextStepContext, controller), errorHandler());
		}
	}

	/**
	 * For each option, sorted by name, the subflow steps are wired with nextStepContext as their
	 * subsequent step, so the last subflow step returns to the step after the selection, or to
	 * SUCCEEDED when the selection is last.
	 */
	private static void wireSelectionSubflows(final StateMachineBuilder.Builder<FlowState, StateMachineFlowEvent> builder,
											  final StateMachineController controller,
											  final SelectionFlowStepConfig selectionStepConfig,
											  final StepContext currentStepContext,
											  final Optional<StepContext> nextStepContext,
											  final StepContextCache stepContextCache
	) throws Exception {
		for (final Option option : StepContextFactory.sortedOptions(selectionStepConfig)) {
			final FlowStepSequence subflow = selectionStepConfig.getSubFlowForOption(option);
			final List<StepContext> subFlowSteps = stepContextCache.mapToStepContexts(subflow.getSteps());
			wireFlowStates(nextStepContext, subFlowSteps, builder, controller, stepContextCache);

			// The subflow is non-empty here because wireFlowStates above has already validated it.
			final StepContext firstSubflowStepContext = subFlowSteps.getFirst();
			// The selection state enters this subflow's first step on the event built from the
			// option name.
			builder.configureTransitions().withExternal()
					.source(currentStepContext.getFlowState())
					.target(firstSubflowStepContext.getFlowState())
					.event(FlowEventFactory.flowEventForSubflow(SelectedOption.selectedOption(option.getName())))
					.action(CurrentAndNextStepAction.currentAndNextStepAction(controller::handleSubflowSelected, currentStepContext, firstSubflowStepContext), errorHandler());
		}
	}

	private static Action<FlowState, StateMachineFlowEvent> entryAction(final StepContext stepContext, final EntryFunction function) {
		// The step and condition checker are fetched from their providers when the state is
		// entered, not when the machine is built. Sending the event for the returned result is
		// what drives the machine to its next transition.
		return context -> {
			final StepResult stepResult = function.apply(stepContext.getStep().get(), stepContext.getConfig(), stepContext.getConditionChecker().get());
			StateMachineUtil.sendEvent(stepResult, context.getStateMachine());
		};
	}

	/**
	 * Lets controller::preProcessFirstStep and controller::preProcessStep be passed as the same
	 * entry callback shape.
	 */
	@FunctionalInterface
	private interface EntryFunction {
		StepResult apply(final FlowStep flowStep, final FlowStepConfig flowStepConfig, final FlowStepConditionChecker conditionChecker);
	}

	/**
	 * An absent next context means this is the final transition of the main flow, so the skip is
	 * followed by handleFlowSucceeded and the target must be SUCCEEDED.
	 */
	private static Action<FlowState, StateMachineFlowEvent> skipTransitionAction(
			final StepContext currentStepContext,
			final FlowState nextState,
			final Optional<StepContext> nextStepContext,
			final StateMachineController controller
	) {
		if (nextStepContext.isPresent()) {
			// not the last step
			return CurrentStepAction.currentStepAction(controller::handleStepSkipped, currentStepContext);
		}
		// last step
		ensureSuccessState(nextState);
		return SequentialAction.builder()
				.action(CurrentStepAction.currentStepAction(controller::handleStepSkipped, currentStepContext))
				.action(CurrentStepAction.currentStepAction(controller::handleFlowSucceeded, currentStepContext))
				.build();
	}

	/**
	 * Same final-step rule as skipTransitionAction, with handleStepSucceeded before
	 * handleFlowSucceeded.
	 */
	private static Action<FlowState, StateMachineFlowEvent> successTransitionAction(
			final StepContext currentStepContext,
			final FlowState nextState,
			final Optional<StepContext> nextStepContext,
			final StateMachineController controller
	) {
		if (nextStepContext.isPresent()) {
			// not the last step
			return CurrentStepAction.currentStepAction(controller::handleStepSucceeded, currentStepContext);
		}
		// last step
		ensureSuccessState(nextState);
		return SequentialAction.builder()
				.action(CurrentStepAction.currentStepAction(controller::handleStepSucceeded, currentStepContext))
				.action(CurrentStepAction.currentStepAction(controller::handleFlowSucceeded, currentStepContext))
				.build();
	}

	/**
	 * Guards that a transition treated as final really targets SUCCEEDED; the ViolationException
	 * becomes a FailureException in create.
	 */
	private static void ensureSuccessState(final FlowState state) {
		if (!state.equals(ConstantState.SUCCEEDED)) {
			throw new ViolationException("Expected the success state for the final transition.");
		}
	}

	private static Action<FlowState, StateMachineFlowEvent> errorHandler() {
		return context -> {
			LOG.error(LogTypes.SERVER_INFO_SYS, "Internal error step result origin error handler");
			// Sends the event for an internal-error step result and blocks until the machine has
			// processed it, before recording the exception.
			context.getStateMachine().sendEvent(Mono.just(FlowEventFactory.flowEventMessageFor(new DefaultStepResultFactory().internalError().build()))).blockLast();
			// Setting the machine error notifies state listeners, which is how
			// TransitionStateMachineListener logs the exception.
			context.getStateMachine().setStateMachineError(context.getException());
		};
	}

	private static final class TransitionStateMachineListener extends StateMachineListenerAdapter<FlowState, StateMachineFlowEvent> {
		@Override
		public void stateMachineError(final StateMachine<FlowState, StateMachineFlowEvent> stateMachine, final Exception exception) {
			LOG.error(LogTypes.SERVER_INFO_SYS, "An exception in the state machine has occurred.", exception);
		}
	}
}
