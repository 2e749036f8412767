/*
 * Forwards FIDO authentication calls to a step of the current flow. verify and reportClientFailure
 * accept any FidoCheckingStep, while retrieving the challenge needs the narrower
 * FidoCheckingStepWithRetrieve. Because the step types differ, each method calls FlowProvider
 * directly instead of sharing one helper.
 */
package com.taldezo.iam.flow.shared.application.service.fido;

import com.taldezo.iam.factor.domain.model.fido.FidoAuthenticatorUnverifiedAssertionResponse;
import com.taldezo.iam.factor.domain.model.fido.FidoClientFailure;
import com.taldezo.iam.flow.api.domain.model.flow.FlowResult;
import com.taldezo.iam.flow.domain.model.flow.FlowProvider;
import com.taldezo.iam.flow.shared.domain.model.fido.FidoCheckingStep;
import com.taldezo.iam.flow.shared.domain.model.fido.FidoCheckingStepWithRetrieve;

import jakarta.inject.Inject;

/**
 * Application service that forwards FIDO authentication calls to the flow's FidoCheckingStep.
 */
public final class FidoCheck {

    private final FlowProvider flowProvider;

    @Inject
    public FidoCheck(FlowProvider flowProvider) {
        this.flowProvider = flowProvider;
    }

    /**
     * Only steps that can hand out their challenge (FidoCheckingStepWithRetrieve) accept this call.
     */
    public FlowResult retrieveAuthenticationChallenge() {
        return flowProvider.getCurrentOrStartNew().execute(
            FidoCheckingStepWithRetrieve::retrieveAuthenticationChallenge,
            FidoCheckingStepWithRetrieve.class);
    }

    /**
     * The assertion response is captured by the lambda and passed unchanged to the step for
     * verification.
     */
    public FlowResult verify(FidoAuthenticatorUnverifiedAssertionResponse response) {
        return flowProvider.getCurrentOrStartNew().execute(step -> step.verify(response), FidoCheckingStep.class);
    }

    /**
     * The client failure is forwarded through the same step type as verify, so any
     * FidoCheckingStep can take it.
     */
    public FlowResult reportClientFailure(FidoClientFailure failure) {
        return flowProvider.getCurrentOrStartNew().execute(step -> step.reportClientFailure(failure), FidoCheckingStep.class);
    }
}
