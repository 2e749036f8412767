/*
 * FIDO registration has three entry points: challenge retrieval, attestation verification and
 * client failure reporting. Each turns its argument into a function over FidoRegistrationStep and
 * passes it through executeStepMethod to the flow supplied by FlowProvider. Arguments are captured
 * in lambdas and reach the step without any check here. The order in which these calls must come
 * is left to the step, and nothing is kept between calls.
 */
package com.taldezo.iam.flow.shared.application.service.fido;

import com.taldezo.iam.factor.domain.model.fido.FidoAuthenticatorUnverifiedAttestationResponse;
import com.taldezo.iam.factor.domain.model.fido.FidoClientFailure;
import com.taldezo.iam.flow.api.domain.model.flow.FlowResult;
import com.taldezo.iam.flow.api.domain.model.step.StepResult;
import com.taldezo.iam.flow.domain.model.flow.FlowProvider;
import com.taldezo.iam.flow.shared.domain.model.fido.FidoRegistrationStep;

import jakarta.inject.Inject;

import java.util.function.Function;

/**
 * Application service that forwards FIDO registration calls to the flow's FidoRegistrationStep.
 */
public final class FidoRegistration {

    private final FlowProvider flowProvider;

    @Inject
    public FidoRegistration(FlowProvider flowProvider) {
        this.flowProvider = flowProvider;
    }

    public FlowResult retrieveRegistrationChallenge(String credentialDisplayName) {
        // The display name is only captured here; it reaches the step when the flow applies the
        // function.
        return executeStepMethod(step -> step.retrieveRegistrationChallenge(credentialDisplayName));
    }

    public FlowResult verify(FidoAuthenticatorUnverifiedAttestationResponse response) {
        return executeStepMethod(step -> step.verify(response));
    }

    public FlowResult reportClientFailure(FidoClientFailure failure) {
        return executeStepMethod(step -> step.reportClientFailure(failure));
    }

    /**
     * The single route into the flow: getCurrentOrStartNew is called anew on every call, and its
     * result is never kept in a field.
     */
    private FlowResult executeStepMethod(Function<FidoRegistrationStep, StepResult> stepMethod) {
        return flowProvider.getCurrentOrStartNew().execute(stepMethod, FidoRegistrationStep.class);
    }
}
