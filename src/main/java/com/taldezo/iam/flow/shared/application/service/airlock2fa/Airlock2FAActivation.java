/*
 * Routes the three Airlock 2FA activation calls to a step of the current flow. Each method gets
 * the current flow from FlowProvider, or a new one, and runs a step method reference or lambda. It
 * also passes the step type the call needs, which differs per method. Nothing is kept between
 * calls except the injected provider, so the order of challenge, polling and binding calls is left
 * to the steps.
 */
package com.taldezo.iam.flow.shared.application.service.airlock2fa;

import com.taldezo.iam.factor.domain.model.airlock2fa.activation.Airlock2FAActivationCode;
import com.taldezo.iam.flow.api.domain.model.flow.FlowResult;
import com.taldezo.iam.flow.domain.model.flow.FlowProvider;
import com.taldezo.iam.flow.shared.domain.model.airlock2fa.Airlock2FAActivationFlowBindingStep;
import com.taldezo.iam.flow.shared.domain.model.airlock2fa.Airlock2FAActivationStatusStep;
import com.taldezo.iam.flow.shared.domain.model.airlock2fa.Airlock2FAActivationStep;

import jakarta.inject.Inject;

/**
 * Application service that forwards Airlock 2FA activation calls to the flow's activation steps.
 * Polling works on every activation status step, so on activation and flow binding steps alike.
 */
public final class Airlock2FAActivation {

    /**
     * This is the only state the service holds. The flow itself is looked up again on every call.
     */
    private final FlowProvider flowProvider;

    @Inject
    public Airlock2FAActivation(FlowProvider flowProvider) {
        this.flowProvider = flowProvider;
    }

    /**
     * This call needs an Airlock2FAActivationStep; the other two name different step types.
     */
    public FlowResult retrieveActivationChallenge() {
        return flowProvider.getCurrentOrStartNew().execute(
            Airlock2FAActivationStep::retrieveActivationChallenge, Airlock2FAActivationStep.class);
    }

    /**
     * initiatePolling is passed through unchanged to the step inside the lambda.
     */
    public FlowResult pollActivationResult(boolean initiatePolling) {
        return flowProvider.getCurrentOrStartNew().execute(
            step -> step.pollActivationResult(initiatePolling), Airlock2FAActivationStatusStep.class);
    }

    /**
     * The activation code is captured by the lambda and handed to a flow binding step; it is not
     * checked here.
     */
    public FlowResult getBindingToken(Airlock2FAActivationCode activationCode) {
        return flowProvider.getCurrentOrStartNew().execute(
            step -> step.getBindingToken(activationCode), Airlock2FAActivationFlowBindingStep.class);
    }
}
