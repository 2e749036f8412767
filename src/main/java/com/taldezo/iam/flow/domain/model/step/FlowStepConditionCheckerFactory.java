/*
 * Creates the FlowStepConditionChecker that evaluates the runtime conditions of a single step
 * configuration.
 */
package com.taldezo.iam.flow.domain.model.step;

import com.taldezo.iam.flow.api.application.configuration.step.FlowStepConfig;

public interface FlowStepConditionCheckerFactory {

    FlowStepConditionChecker createCheckerForConfig(FlowStepConfig stepConfig);
}
