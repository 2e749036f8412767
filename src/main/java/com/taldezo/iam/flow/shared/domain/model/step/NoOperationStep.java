/*
 * Returns a plain success on every initialization, reading no configuration and changing no
 * session state.
 */
package com.taldezo.iam.flow.shared.domain.model.step;

import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.flow.api.domain.model.step.FlowStep;
import com.taldezo.iam.flow.api.domain.model.step.StepResult;
import com.taldezo.iam.flow.shared.application.configuration.step.NoOperationStepConfig;

import jakarta.inject.Inject;

/**
 * Does nothing apart from succeeding
 */
@LogicForConfig(NoOperationStepConfig.class)
public class NoOperationStep implements FlowStep {
    @Inject
    public NoOperationStep() {
        // injection constructor
    }

    @Override
    public StepResult initialize() {
        return stepResultFactory().success().build();
    }

    @Override
    public String getDescription() {
        return "No Operation Step";
    }
}
