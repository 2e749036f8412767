/*
 * Builds a FlowStateMachine from the list of step configs and the controller that receives its
 * callbacks.
 */
package com.taldezo.iam.flow.domain.model.statemachine;

import com.taldezo.iam.flow.api.application.configuration.step.FlowStepConfig;

import java.util.List;

public interface StateMachineFactory {
	FlowStateMachine create(List<FlowStepConfig> stepConfigs, StateMachineController controller);
}
