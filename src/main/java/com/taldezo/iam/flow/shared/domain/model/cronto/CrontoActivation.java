/*
 * Entry point for Cronto device activation. Each public method runs the matching
 * CrontoActivationStep method on the current flow and returns the flow's result. If no flow is
 * current, a new one is started first.
 */
package com.taldezo.iam.flow.shared.domain.model.cronto;

import com.taldezo.iam.core.domain.model.cronto.CrontoOtp;
import com.taldezo.iam.flow.api.domain.model.flow.FlowResult;
import com.taldezo.iam.flow.api.domain.model.step.StepResult;
import com.taldezo.iam.flow.domain.model.flow.FlowProvider;

import jakarta.inject.Inject;

import java.util.function.Function;

public final class CrontoActivation {

    private final FlowProvider flowProvider;

    @Inject
    public CrontoActivation(FlowProvider flowProvider) {
        this.flowProvider = flowProvider;
    }

    public FlowResult retrieveFirstActivationChallenge() {
        return executeStepMethod(CrontoActivationStep::retrieveFirstActivationChallenge);
    }

    public FlowResult checkFirstActivationOtp(CrontoOtp otp) {
        return executeStepMethod(step -> step.checkFirstActivationOtp(otp));
    }

    public FlowResult checkSecondActivationOtp(CrontoOtp otp, String deviceName) {
        return executeStepMethod(step -> step.checkSecondActivationOtp(otp, deviceName));
    }

    public FlowResult retrieveSecondActivationChallenge() {
        return executeStepMethod(CrontoActivationStep::retrieveSecondActivationChallenge);
    }

    private FlowResult executeStepMethod(Function<CrontoActivationStep, StepResult> stepMethod) {
        // The step type is passed with the call so the flow applies the function to its step of
        // that type.
        return flowProvider.getCurrentOrStartNew().execute(stepMethod, CrontoActivationStep.class);
    }
}
