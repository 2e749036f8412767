/*
 * Runs as a Spring State Machine action that passes the current flow step, the step result carried
 * by the triggering event and the next flow step to a three-argument handler. Objects are made
 * only through the static factory, which takes each step's Provider from a StepContext. The
 * providers themselves are stored, not their values, so each execution calls get() again and the
 * steps are looked up when the transition fires, not when the machine is wired.
 */
package com.taldezo.iam.flow.domain.model.statemachine.spring;

import static com.taldezo.iam.flow.domain.model.statemachine.spring.StepResultExtractor.extractStepResult;

import com.taldezo.iam.flow.api.domain.model.step.FlowStep;
import com.taldezo.iam.flow.api.domain.model.step.StepResult;
import com.taldezo.iam.flow.domain.model.event.StateMachineFlowEvent;
import com.taldezo.iam.flow.domain.model.statemachine.FlowState;

import jakarta.inject.Provider;

import lombok.AccessLevel;
import lombok.NonNull;
import lombok.RequiredArgsConstructor;

import org.springframework.statemachine.StateContext;
import org.springframework.statemachine.action.Action;

@RequiredArgsConstructor(access = AccessLevel.PRIVATE)
public class CurrentAndNextStepAction implements Action<FlowState, StateMachineFlowEvent> {

	@FunctionalInterface
	public interface CurrentAndNextStepHandler {

		void execute(FlowStep step, StepResult stepResult, FlowStep nextStep);

	}

	@NonNull
	private final CurrentAndNextStepHandler handler;

	@NonNull
	private final Provider<FlowStep> step;

	@NonNull
	private final Provider<FlowStep> nextStep;

	@Override
	public void execute(StateContext<FlowState, StateMachineFlowEvent> context) {
		// Throws before the handler is called when the message has no StepResult header, so the
		// handler never receives a null result.
		final StepResult stepResultToBeProcessed = extractStepResult(context);

		handler.execute(step.get(), stepResultToBeProcessed, nextStep.get());
	}

	public static CurrentAndNextStepAction currentAndNextStepAction(final CurrentAndNextStepHandler handler,
			final StepContext stepContext, final StepContext nextStepContext) {

		// Lombok's null checks on the fields make a null handler fail here, at wiring time, rather
		// than during a transition.
		return new CurrentAndNextStepAction(handler, stepContext.getStep(), nextStepContext.getStep());
	}

}
