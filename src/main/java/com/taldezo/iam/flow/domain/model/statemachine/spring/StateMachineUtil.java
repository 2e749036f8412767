/*
 * Sends a step result to a state machine as a flow event and blocks until the reactive send
 * completes, turning a rejected event into a FailureException.
 */
package com.taldezo.iam.flow.domain.model.statemachine.spring;

import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.flow.api.domain.model.step.StepResult;
import com.taldezo.iam.flow.domain.model.event.StateMachineFlowEvent;
import com.taldezo.iam.flow.domain.model.statemachine.FlowState;
import com.taldezo.iam.flow.domain.model.statemachine.runtime.FlowEventFactory;

import org.springframework.statemachine.StateMachine;
import org.springframework.statemachine.StateMachineEventResult;

import reactor.core.publisher.Mono;

public final class StateMachineUtil {

	private StateMachineUtil() {
	}

	public static void sendEvent(final StepResult stepResult,
									final StateMachine<FlowState, StateMachineFlowEvent> stateMachine) {
		// Blocks the calling thread until the send completes and keeps only the last emitted
		// result.
		StateMachineEventResult<FlowState, StateMachineFlowEvent> result =
				stateMachine.sendEvent(Mono.just(FlowEventFactory.flowEventMessageFor(stepResult))).blockLast();

		// A null result means the Flux emitted nothing. That case and DENIED abort with the same
		// message.
		if (result == null || result.getResultType() == StateMachineEventResult.ResultType.DENIED) {
			throw new FailureException("State Machine did not accept event.");
		}
	}

}
