/*
 * Offers the four push-activation actions as entry points that run the matching
 * CrontoPushActivationStep method inside the current flow, or a newly started one if none is
 * running, and return the flow's result.
 */
package com.taldezo.iam.flow.shared.domain.model.cronto;

import com.taldezo.iam.flow.api.domain.model.flow.FlowResult;
import com.taldezo.iam.flow.api.domain.model.step.StepResult;
import com.taldezo.iam.flow.domain.model.flow.FlowProvider;

import jakarta.inject.Inject;

import java.util.function.Function;

public final class CrontoPushActivation {

    private final FlowProvider flowProvider;

    @Inject
    public CrontoPushActivation(FlowProvider flowProvider) {
        this.flowProvider = flowProvider;
    }

    public FlowResult retrievePushActivationChallenge() {
        return executeStepMethod(CrontoPushActivationStep::retrievePushActivationChallenge);
    }

    public FlowResult skip() {
        return executeStepMethod(CrontoPushActivationStep::skip);
    }

    public FlowResult never() {
        return executeStepMethod(CrontoPushActivationStep::never);
    }

    public FlowResult checkCompleted(boolean queryOnly) {
        return executeStepMethod(step -> step.checkCompleted(queryOnly));
    }

    /**
     * Each public method passes a function that picks one step method; the flow runs it on its
     * CrontoPushActivationStep instance.
     */
    private FlowResult executeStepMethod(Function<CrontoPushActivationStep, StepResult> stepMethod) {
        return flowProvider.getCurrentOrStartNew().execute(stepMethod, CrontoPushActivationStep.class);
    }
}
