/*
 * Reads the StepResult carried in the "StepResult" header of the message that triggered a
 * transition. Both step actions obtain their result this way.
 */
package com.taldezo.iam.flow.domain.model.statemachine.spring;

import com.taldezo.iam.flow.api.domain.model.step.StepResult;
import com.taldezo.iam.flow.domain.model.event.StateMachineFlowEvent;
import com.taldezo.iam.flow.domain.model.statemachine.FlowState;
import com.google.common.base.Preconditions;

import org.springframework.statemachine.StateContext;

public final class StepResultExtractor {

	private StepResultExtractor() {
	}

	public static StepResult extractStepResult(final StateContext<FlowState, StateMachineFlowEvent> context) {
		// A header of another type fails here with a ClassCastException. A missing header yields
		// null, and checkNotNull then throws a NullPointerException.
		StepResult stepResultToBeProcessed = (StepResult) context.getMessageHeader("StepResult");
		return Preconditions.checkNotNull(stepResultToBeProcessed);
	}

}
