package com.taldezo.iam.flow.api.domain.model.flowcontrol;

import com.taldezo.iam.flow.api.domain.model.step.StepId;

import lombok.NonNull;
import lombok.Value;

/**
 * Value Object denoting a step to be switched to via a "Interactive Flow Control"-flow_controlResponse.
 */
@Value
public class InteractiveGotoTarget {

	/**
	 * Lombok rejects a null target step id at construction with a NullPointerException.
	 */
	@NonNull
	StepId targetStepId;
	boolean treatedAsFailure;
}
