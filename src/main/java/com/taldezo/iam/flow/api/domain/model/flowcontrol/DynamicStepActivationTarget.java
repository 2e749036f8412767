package com.taldezo.iam.flow.api.domain.model.flowcontrol;

import com.taldezo.iam.flow.api.domain.model.step.StepId;

import lombok.NonNull;
import lombok.Value;

/**
 * Value Object denoting a step to be activated (or deactivated) via a "Dynamic Step Activation"-flow_controlResponse.
 */
@Value
public class DynamicStepActivationTarget {

	/**
	 * Lombok throws a NullPointerException at construction when the target step id is null.
	 */
	@NonNull
	StepId targetStepId;
	boolean activatable;
	boolean deactivatable;
	boolean activated;
}
