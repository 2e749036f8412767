/*
 * Fixed set of state machine events: flow start, continuing, and the step outcomes retry, skip,
 * stay, failure and internal error.
 */
package com.taldezo.iam.flow.domain.model.statemachine;

import com.taldezo.iam.flow.domain.model.event.StateMachineFlowEvent;

public enum BasicFlowEvent implements StateMachineFlowEvent {
	FLOW_STARTED, STEP_FAILED_RETRY, CONTINUE, STEP_SKIP, STEP_STAY, STEP_FAILED, STEP_INTERNAL_ERROR
}
