/*
 * Adapts a Spring StateMachine to the FlowStateMachine interface. start() starts the machine and
 * sends the flow-started event, and processStepResult() then feeds each step result back in as an
 * event. The current FlowState supplies both the step and its config, and the
 * StateMachineController post-processes the result before it is sent. Every failure here, whether
 * a missing step or config, a rejected event or an error flagged on the machine, surfaces as a
 * FailureException.
 */
package com.taldezo.iam.flow.domain.model.statemachine.spring;

import static com.taldezo.iam.flow.domain.model.statemachine.spring.StateMachineUtil.sendEvent;

import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.flow.api.application.configuration.step.FlowStepConfig;
import com.taldezo.iam.flow.api.domain.model.step.FlowStep;
import com.taldezo.iam.flow.api.domain.model.step.StepResult;
import com.taldezo.iam.flow.domain.model.event.StateMachineFlowEvent;
import com.taldezo.iam.flow.domain.model.statemachine.FlowState;
import com.taldezo.iam.flow.domain.model.statemachine.FlowStateMachine;
import com.taldezo.iam.flow.domain.model.statemachine.StateMachineController;
import com.taldezo.iam.flow.domain.model.statemachine.runtime.FlowEventFactory;

import java.util.Optional;

import lombok.Builder;
import lombok.Getter;
import lombok.RequiredArgsConstructor;

import org.springframework.statemachine.StateMachine;
import org.springframework.statemachine.StateMachineEventResult;

import reactor.core.publisher.Mono;

@RequiredArgsConstructor
@Builder
public final class SpringFlowStateMachine implements FlowStateMachine {

	@Getter
	private final StateMachine<FlowState, StateMachineFlowEvent> stateMachine;

	private final StateMachineController controller;

	@Override
	public FlowState getCurrentFlowState() {
		return stateMachine.getState().getId();
	}

	@Override
	public void processStepResult(final StepResult stepResult) {
		// The step and config are both read before the event is sent, so they describe the step
		// whose result is being processed, not the state the event leads to.
		final Optional<FlowStep> step = getCurrentFlowState().getStep();
		if (step.isEmpty()) {
			throw new FailureException("Attempting to access step of a state that does not have one.");
		}

		final FlowStepConfig stepConfig =
				getCurrentFlowState().getStepConfig().orElseThrow(() -> new FailureException("Current step must have a config"));

		// The event is built from the controller's returned result, not from the caller's original
		// one.
		final StepResult newStepResult =
				controller.postProcessStepResult(stepResult, step.get(), stepConfig);

		sendEvent(newStepResult, stateMachine);

		// Acceptance of the event does not rule out an error flag being set during the transition,
		// so the flag is checked on its own after sending.
		if (stateMachine.hasStateMachineError()) {
			throw new FailureException("An unexpected exception has occurred in the state machine. Aborting.");
		}
	}

	@Override
	public void start() {
		// start the machine
		stateMachine.startReactively().block();

		// push the "flow started" event
		StateMachineEventResult<FlowState, StateMachineFlowEvent> result =
				stateMachine.sendEvent(Mono.just(FlowEventFactory.flowStartedEventMessage())).blockLast();

		//noinspection ConstantConditions
		FailureException.checkTrue(
				result != null && result.getResultType() != StateMachineEventResult.ResultType.DENIED,
				"State machine could not start.");

		// Even an accepted start event can leave the machine flagged with an error, which is
		// checked here.
		FailureException.checkTrue(!hasError(), "State machine is in an error state.");
	}

	@Override
	public boolean hasError() {
		return stateMachine.hasStateMachineError();
	}

}
