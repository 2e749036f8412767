/*
 * Immutable bundle of what the state-machine wiring needs about one flow step: providers for the
 * step and its condition checker, the step's config and the FlowState it belongs to. The Lombok
 * builder rejects a null value for any of the four fields.
 */
package com.taldezo.iam.flow.domain.model.statemachine.spring;

import com.taldezo.iam.flow.api.application.configuration.step.FlowStepConfig;
import com.taldezo.iam.flow.api.domain.model.step.FlowStep;
import com.taldezo.iam.flow.domain.model.statemachine.FlowState;
import com.taldezo.iam.flow.domain.model.step.FlowStepConditionChecker;

import jakarta.inject.Provider;

import lombok.Builder;
import lombok.Getter;
import lombok.NonNull;

@Getter
@Builder
public class StepContext {

	@NonNull
	private final Provider<FlowStep> step;

	@NonNull
	private final FlowStepConfig config;

	@NonNull
	private final Provider<FlowStepConditionChecker> conditionChecker;

	@NonNull
	private final FlowState flowState;

}
