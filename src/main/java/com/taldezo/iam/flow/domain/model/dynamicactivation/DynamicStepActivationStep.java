/*
 * Contract for a flow step that reports which steps can be dynamically activated and activates or
 * deactivates a given step. Each operation yields a StepResult.
 */
package com.taldezo.iam.flow.domain.model.dynamicactivation;

import com.taldezo.iam.flow.api.domain.model.step.FlowStep;
import com.taldezo.iam.flow.api.domain.model.step.StepId;
import com.taldezo.iam.flow.api.domain.model.step.StepResult;

public interface DynamicStepActivationStep extends FlowStep {

    StepResult retrieveDynamicStepActivationInformation();

    StepResult activateStep(StepId stepId);

    StepResult deactivateStep(StepId stepId);

}
