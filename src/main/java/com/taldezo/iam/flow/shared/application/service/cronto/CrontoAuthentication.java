/*
 * Forwards Cronto authentication calls to the CrontoCheckingStep of the current flow. They cover
 * the current challenge, OTP check, online polling, and choosing between push devices and offline
 * mode. Each public method builds a function on the step: lambdas capture arguments, and method
 * references cover calls without arguments. executeStepMethod gets the current or a new flow and
 * runs the function. The service itself keeps only the injected provider.
 */
package com.taldezo.iam.flow.shared.application.service.cronto;

import com.taldezo.iam.core.domain.model.cronto.CrontoOtp;
import com.taldezo.iam.flow.api.domain.model.flow.FlowResult;
import com.taldezo.iam.flow.api.domain.model.step.StepResult;
import com.taldezo.iam.flow.domain.model.flow.FlowProvider;
import com.taldezo.iam.flow.shared.domain.model.cronto.CrontoCheckingStep;

import jakarta.inject.Inject;

import java.util.function.Function;

/**
 * Application service that forwards Cronto authentication and approval calls to the flow's
 * CrontoCheckingStep.
 */
public final class CrontoAuthentication {

    private final FlowProvider flowProvider;

    @Inject
    public CrontoAuthentication(FlowProvider flowProvider) {
        this.flowProvider = flowProvider;
    }

    public FlowResult getCurrentChallenge() {
        // The public name differs from the step method: getCurrentChallenge calls
        // retrieveChallenge.
        return executeStepMethod(CrontoCheckingStep::retrieveChallenge);
    }

    public FlowResult checkOtp(CrontoOtp otp) {
        return executeStepMethod(step -> step.checkOtp(otp));
    }

    /**
     * queryOnly is forwarded unchanged, as in the Airlock 2FA polling call.
     */
    public FlowResult pollOnlineValidation(boolean queryOnly) {
        return executeStepMethod(step -> step.pollOnlineValidation(queryOnly));
    }

    public FlowResult getPushDeviceChoices() {
        return executeStepMethod(CrontoCheckingStep::getPushDeviceChoices);
    }

    public FlowResult selectOfflineAuthentication() {
        return executeStepMethod(CrontoCheckingStep::selectOfflineAuthentication);
    }

    /**
     * The device id arrives as a plain String and is not checked against getPushDeviceChoices
     * here.
     */
    public FlowResult selectPushDevice(String deviceId) {
        return executeStepMethod(step -> step.selectPushDevice(deviceId));
    }

    private FlowResult executeStepMethod(Function<CrontoCheckingStep, StepResult> stepMethod) {
        // This is the single place that names CrontoCheckingStep as the required step type for all
        // six calls.
        return flowProvider.getCurrentOrStartNew().execute(stepMethod, CrontoCheckingStep.class);
    }
}
