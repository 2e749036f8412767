/*
 * Forwards Airlock 2FA recovery calls to the Airlock2FARecoveryFlowBindingStep of the current
 * flow. startRecovery passes the accepted device ids, and pollRecoveryResult asks for the outcome
 * afterwards. Both go through executeStepMethod, which gets the current or a new flow.
 */
package com.taldezo.iam.flow.shared.application.service.airlock2fa;

import com.taldezo.iam.airlock2fa.api.domain.model.Airlock2FADeviceId;
import com.taldezo.iam.flow.api.domain.model.flow.FlowResult;
import com.taldezo.iam.flow.api.domain.model.step.StepResult;
import com.taldezo.iam.flow.domain.model.flow.FlowProvider;
import com.taldezo.iam.flow.shared.domain.model.airlock2fa.Airlock2FARecoveryFlowBindingStep;

import jakarta.inject.Inject;

import java.util.List;
import java.util.function.Function;

/**
 * Application service that forwards Airlock 2FA recovery calls to the flow's
 * Airlock2FARecoveryFlowBindingStep.
 */
public final class Airlock2FARecovery {

    private final FlowProvider flowProvider;

    @Inject
    public Airlock2FARecovery(FlowProvider flowProvider) {
        this.flowProvider = flowProvider;
    }

    /**
     * The list is passed on as given. This class checks neither for null nor for an empty list.
     */
    public FlowResult startRecovery(List<Airlock2FADeviceId> acceptableRecoveryDeviceIds) {
        return executeStepMethod(step -> step.startRecovery(acceptableRecoveryDeviceIds));
    }

    /**
     * This call takes no input, so the recovery it reports on must have been started on the same
     * flow.
     */
    public FlowResult pollRecoveryResult() {
        return executeStepMethod(Airlock2FARecoveryFlowBindingStep::pollRecoveryResult);
    }

    private FlowResult executeStepMethod(Function<Airlock2FARecoveryFlowBindingStep, StepResult> stepMethod) {
        // The step type is named once here for both calls.
        return flowProvider.getCurrentOrStartNew().execute(stepMethod, Airlock2FARecoveryFlowBindingStep.class);
    }
}
