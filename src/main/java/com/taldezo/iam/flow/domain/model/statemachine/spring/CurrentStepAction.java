/*
 * Single-step counterpart of CurrentAndNextStepAction. On each transition it reads the StepResult
 * from the event message headers and hands it to a BiConsumer, together with the step resolved
 * from its Provider at that moment. The static factory is the only way to construct it and takes
 * the provider from a StepContext.
 */
package com.taldezo.iam.flow.domain.model.statemachine.spring;

import static com.taldezo.iam.flow.domain.model.statemachine.spring.StepResultExtractor.extractStepResult;

import com.taldezo.iam.flow.api.domain.model.step.FlowStep;
import com.taldezo.iam.flow.api.domain.model.step.StepResult;
import com.taldezo.iam.flow.domain.model.event.StateMachineFlowEvent;
import com.taldezo.iam.flow.domain.model.statemachine.FlowState;

import jakarta.inject.Provider;

import java.util.function.BiConsumer;

import lombok.AccessLevel;
import lombok.NonNull;
import lombok.RequiredArgsConstructor;

import org.springframework.statemachine.StateContext;
import org.springframework.statemachine.action.Action;

@RequiredArgsConstructor(access = AccessLevel.PRIVATE)
public class CurrentStepAction implements Action<FlowState, StateMachineFlowEvent> {

	/**
	 * The Lombok-generated constructor rejects a null consumer, so a missing action fails when the
	 * factory runs.
	 */
	@NonNull
	private final BiConsumer<FlowStep, StepResult> action;

	@NonNull
	private final Provider<FlowStep> step;

	@Override
	public void execute(StateContext<FlowState, StateMachineFlowEvent> context) {
		StepResult stepResultToBeProcessed = extractStepResult(context);

		// The step is resolved on every call, so repeated transitions can see a different FlowStep
		// instance if the provider supplies one.
		action.accept(step.get(), stepResultToBeProcessed);
	}

	public static CurrentStepAction currentStepAction(final BiConsumer<FlowStep, StepResult> action,
			final StepContext stepContext) {
		return new CurrentStepAction(action, stepContext.getStep());
	}

}
