/*
 * Runs device-token verification actions inside the current flow, starting a new flow when none is
 * active. Each public method wraps one call on DeviceTokenVerificationStep in a function, and
 * executeStepMethod hands that function to the flow and returns the flow's result.
 */
package com.taldezo.iam.publicselfservice.application.service;

import com.taldezo.iam.flow.api.domain.model.flow.FlowResult;
import com.taldezo.iam.flow.api.domain.model.step.StepResult;
import com.taldezo.iam.flow.domain.model.flow.FlowProvider;
import com.taldezo.iam.flow.shared.domain.model.devicetoken.DeviceTokenVerificationStep;

import jakarta.inject.Inject;

import java.util.function.Function;

public final class DeviceTokenVerification {

    private final FlowProvider flowProvider;

    @Inject
    public DeviceTokenVerification(FlowProvider flowProvider) {
        this.flowProvider = flowProvider;
    }

    public FlowResult checkJwt(String responseJwt) {
        return executeStepMethod(step -> step.checkResponseJwt(responseJwt));
    }

    public FlowResult getChallenge(String deviceId) {
        return executeStepMethod(step -> step.getChallenge(deviceId));
    }

    /**
     * The step class tells the flow which step type the function must run against. The flow
     * supplies that step and turns its StepResult into the returned FlowResult.
     */
    private FlowResult executeStepMethod(Function<DeviceTokenVerificationStep, StepResult> stepMethod) {
        return this.flowProvider.getCurrentOrStartNew().execute(stepMethod, DeviceTokenVerificationStep.class);
    }
}
