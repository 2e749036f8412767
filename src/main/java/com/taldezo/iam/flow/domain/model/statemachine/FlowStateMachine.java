/*
 * Contract for a flow state machine: start it, pass each step result to processStepResult, and
 * read the current state or the error flag.
 */
package com.taldezo.iam.flow.domain.model.statemachine;

import com.taldezo.iam.flow.api.domain.model.step.StepResult;

public interface FlowStateMachine {

	String UNEXPECTED_STATE_MACHINE_ERROR = "An unexpected exception has occurred in the state machine. Aborting.";

	FlowState getCurrentFlowState();

	void processStepResult(StepResult result);

	void start();

	boolean hasError();

}
