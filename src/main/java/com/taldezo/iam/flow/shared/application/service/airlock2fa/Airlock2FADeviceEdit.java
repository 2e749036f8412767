/*
 * Forwards Airlock 2FA device edit calls to the Airlock2FADeviceEditStep of the current flow. The
 * calls read the current display name, register a new one, and validate and continue. Each public
 * method builds a function on the step and passes it to executeStepMethod. Nothing is cached here;
 * each call fetches the flow again.
 */
package com.taldezo.iam.flow.shared.application.service.airlock2fa;

import com.taldezo.iam.flow.api.domain.model.flow.FlowResult;
import com.taldezo.iam.flow.api.domain.model.step.StepResult;
import com.taldezo.iam.flow.domain.model.flow.FlowProvider;
import com.taldezo.iam.flow.shared.domain.model.airlock2fa.Airlock2FADeviceEditStep;

import jakarta.inject.Inject;

import java.util.function.Function;

/**
 * Application service that forwards Airlock 2FA device edit calls to the flow's
 * Airlock2FADeviceEditStep.
 */
public final class Airlock2FADeviceEdit {

    private final FlowProvider flowProvider;

    @Inject
    public Airlock2FADeviceEdit(FlowProvider flowProvider) {
        this.flowProvider = flowProvider;
    }

    /**
     * This reads the name through the step, so the value reflects the step's state at call time.
     */
    public FlowResult retrieveCurrentDisplayName() {
        return executeStepMethod(Airlock2FADeviceEditStep::retrieveCurrentDisplayName);
    }

    /**
     * The change is only registered and validated here; it is applied by validateAndContinue.
     */
    public FlowResult changeDisplayName(String displayName) {
        return executeStepMethod(step -> step.registerDisplayNameChange(displayName));
    }

    /**
     * A change from changeDisplayName takes effect only after this call.
     */
    public FlowResult validateAndContinue() {
        return executeStepMethod(Airlock2FADeviceEditStep::validateAndContinue);
    }

    /**
     * This gets the current flow or starts a new one, and runs the function for
     * Airlock2FADeviceEditStep.
     */
    private FlowResult executeStepMethod(Function<Airlock2FADeviceEditStep, StepResult> stepMethod) {
        return flowProvider.getCurrentOrStartNew().execute(stepMethod, Airlock2FADeviceEditStep.class);
    }
}
