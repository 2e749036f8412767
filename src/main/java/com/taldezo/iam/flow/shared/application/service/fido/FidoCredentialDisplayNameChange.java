/*
 * Each public call wraps one method of FidoCredentialDisplayNameChangeStep in a function and hands
 * it, together with the step class, to the flow returned by the FlowProvider. The flow's
 * FlowResult comes back unchanged. The service holds no state besides the provider, so editing the
 * name and validating are independent calls.
 */
package com.taldezo.iam.flow.shared.application.service.fido;

import com.taldezo.iam.flow.api.domain.model.flow.FlowResult;
import com.taldezo.iam.flow.api.domain.model.step.StepResult;
import com.taldezo.iam.flow.domain.model.flow.FlowProvider;
import com.taldezo.iam.flow.shared.domain.model.fido.FidoCredentialDisplayNameChangeStep;

import jakarta.inject.Inject;

import java.util.function.Function;

/**
 * Application service that forwards display name changes of a FIDO credential to the flow's
 * FidoCredentialDisplayNameChangeStep.
 */
public final class FidoCredentialDisplayNameChange {

    private final FlowProvider flowProvider;

    @Inject
    public FidoCredentialDisplayNameChange(FlowProvider flowProvider) {
        this.flowProvider = flowProvider;
    }

    public FlowResult editDisplayName(String displayName) {
        return executeStepMethod(step -> step.editName(displayName));
    }

    public FlowResult validateAndContinue() {
        return executeStepMethod(FidoCredentialDisplayNameChangeStep::validateAndContinue);
    }

    /**
     * The function is not applied here. It and the step class go to execute on whatever
     * getCurrentOrStartNew returns, and that result is returned as is.
     */
    private FlowResult executeStepMethod(Function<FidoCredentialDisplayNameChangeStep, StepResult> stepMethod) {
        return flowProvider.getCurrentOrStartNew().execute(stepMethod, FidoCredentialDisplayNameChangeStep.class);
    }
}
