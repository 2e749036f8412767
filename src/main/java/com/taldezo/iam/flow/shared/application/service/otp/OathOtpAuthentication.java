/*
 * Checks an OATH one-time password: the OTP is handed to OathOtpAuthenticationStep.checkOtp inside
 * the flow from FlowProvider.getCurrentOrStartNew. The flow's result is returned unchanged, and no
 * state is held besides the provider.
 */
package com.taldezo.iam.flow.shared.application.service.otp;

import com.taldezo.iam.common.api.domain.model.otp.UnverifiedOtp;
import com.taldezo.iam.flow.api.domain.model.flow.FlowResult;
import com.taldezo.iam.flow.domain.model.flow.FlowProvider;
import com.taldezo.iam.flow.shared.domain.model.oath.OathOtpAuthenticationStep;

import jakarta.inject.Inject;

public final class OathOtpAuthentication {

    private final FlowProvider flowProvider;

    @Inject
    public OathOtpAuthentication(FlowProvider flowProvider) {
        this.flowProvider = flowProvider;
    }

    public FlowResult checkOtp(UnverifiedOtp otp) {
        return flowProvider.getCurrentOrStartNew().execute(
            step -> step.checkOtp(otp),
            OathOtpAuthenticationStep.class);
    }
}
