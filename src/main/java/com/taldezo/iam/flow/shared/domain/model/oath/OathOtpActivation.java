/*
 * Checks an OTP during OATH token activation. It takes the current flow from the FlowProvider, or
 * starts a new one, and runs the OathOtpActivationStep of that flow. The step's complete method
 * receives the given OTP, and the flow's result is returned.
 */
package com.taldezo.iam.flow.shared.domain.model.oath;

import com.taldezo.iam.common.api.domain.model.otp.UnverifiedOtp;
import com.taldezo.iam.flow.api.domain.model.flow.FlowResult;
import com.taldezo.iam.flow.domain.model.flow.FlowProvider;

import jakarta.inject.Inject;

/**
 * Starts a flow for the activation of an OATH OTP token.
 */
public class OathOtpActivation {

    private final FlowProvider flowProvider;

    @Inject
    public OathOtpActivation(FlowProvider flowProvider) {
        this.flowProvider = flowProvider;
    }

    public FlowResult checkOtp(UnverifiedOtp unverifiedOtp) {
        return flowProvider.getCurrentOrStartNew().execute(step -> step.complete(unverifiedOtp),
            OathOtpActivationStep.class);
    }
}
