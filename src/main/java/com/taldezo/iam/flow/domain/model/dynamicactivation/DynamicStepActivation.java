/*
 * Entry point for querying, activating and deactivating dynamically activatable steps. Each of the
 * three public methods goes through executeStepMethod. That method takes the current flow from the
 * injected FlowProvider, or starts a new one. It hands the call, together with the
 * DynamicStepActivationStep type, to the flow's execute and returns the FlowResult.
 */
package com.taldezo.iam.flow.domain.model.dynamicactivation;

import com.taldezo.iam.flow.api.domain.model.flow.FlowResult;
import com.taldezo.iam.flow.api.domain.model.step.StepId;
import com.taldezo.iam.flow.api.domain.model.step.StepResult;
import com.taldezo.iam.flow.domain.model.flow.FlowProvider;

import jakarta.inject.Inject;

import java.util.function.Function;

public final class DynamicStepActivation {

    private final FlowProvider flow;

    @Inject
    public DynamicStepActivation(FlowProvider flow) {
        this.flow = flow;
    }

    public FlowResult retrieveDynamicStepActivationInformation() {
        return executeStepMethod(DynamicStepActivationStep::retrieveDynamicStepActivationInformation);
    }

    public FlowResult activateStep(StepId stepId) {
        return executeStepMethod(step -> step.activateStep(stepId));
    }

    public FlowResult deactivateStep(StepId stepId) {
        return executeStepMethod(step -> step.deactivateStep(stepId));
    }

    /**
     * Since getCurrentOrStartNew is used, calling any public method when no flow is active starts
     * one first.
     */
    private FlowResult executeStepMethod(Function<DynamicStepActivationStep, StepResult> stepMethod) {
        return flow.getCurrentOrStartNew()
            .execute(stepMethod, DynamicStepActivationStep.class);
    }
}
