/*
 * One state of the flow state machine, identified by a string id. hasStep and the Optional step
 * and config getters allow a state to exist with no step attached.
 */
package com.taldezo.iam.flow.domain.model.statemachine;

import com.taldezo.iam.flow.api.application.configuration.step.FlowStepConfig;
import com.taldezo.iam.flow.api.domain.model.step.FlowStep;
import com.taldezo.iam.flow.api.domain.model.step.FlowStepConfigId;

import java.util.Optional;

public interface FlowState {

	String getId();

	boolean hasStep();

	FlowStepConfigId getConfigId();

	Optional<FlowStepConfig> getStepConfig();

	Optional<FlowStep> getStep();

}
