/*
 * Submits an email OTP for checking or asks for it to be resent. Each runs the matching method of
 * EmailOtpCheckingStep in the flow from FlowProvider.getCurrentOrStartNew and returns that flow's
 * result.
 */
package com.taldezo.iam.flow.shared.application.service.otp;

import com.taldezo.iam.common.api.domain.model.otp.UnverifiedOtp;
import com.taldezo.iam.flow.api.domain.model.flow.FlowResult;
import com.taldezo.iam.flow.domain.model.flow.FlowProvider;
import com.taldezo.iam.flow.shared.domain.model.emailotp.EmailOtpCheckingStep;

import jakarta.inject.Inject;

public final class EmailOtpAuthentication {

    private final FlowProvider flowProvider;

    @Inject
    public EmailOtpAuthentication(FlowProvider flowProvider) {
        this.flowProvider = flowProvider;
    }

    public FlowResult checkOtp(UnverifiedOtp otp) {
        return flowProvider.getCurrentOrStartNew().execute(step -> step.checkOtp(otp), EmailOtpCheckingStep.class);
    }

    public FlowResult resend() {
        // Resend needs no input, so the method reference is passed directly.
        return flowProvider.getCurrentOrStartNew().execute(EmailOtpCheckingStep::resend, EmailOtpCheckingStep.class);
    }

}
