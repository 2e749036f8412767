package com.taldezo.iam.flow.domain.model.step;

import com.taldezo.iam.flow.api.application.configuration.step.FlowStepConfig;
import com.taldezo.iam.flow.api.domain.model.step.StepResult;

/**
 * Turns a final step failure into a fail-goto when the step configuration defines a goto for that
 * error.
 */
public interface OnFailureGotos {

    /**
     * Provided the given step result offers a {@link com.taldezo.iam.flow.api.domain.model.step.StepError}, we check
     * whether the user configured a corresponding goto for this error. If so, the result is transformed to a fail-goto
     * with the configured target.
     *
     * @param result     result of the previous step
     * @param stepConfig the configuration of the current step - i.e. the step that throws the error
     * @return the given result, transformed to a fail-goto, if applicable
     */
    StepResult executeGotoOnFailure(StepResult result, FlowStepConfig stepConfig);
}
