/*
 * Passes a user-entered email OTP to the email identity verification step of the current flow. It
 * starts a new flow when none is active and returns the flow's result.
 */
package com.taldezo.iam.publicselfservice.application.service;

import com.taldezo.iam.common.api.domain.model.otp.UnverifiedOtp;
import com.taldezo.iam.flow.api.domain.model.flow.FlowResult;
import com.taldezo.iam.flow.domain.model.flow.FlowProvider;
import com.taldezo.iam.publicselfservice.domain.model.step.EmailIdentityVerificationStep;

import jakarta.inject.Inject;

public final class EmailIdentityVerification {

    private final FlowProvider flow;

    @Inject
    public EmailIdentityVerification(FlowProvider flow) {
        this.flow = flow;
    }

    public FlowResult verifyEmailOtp(UnverifiedOtp otp) {
        // The class argument picks the step the lambda runs on. This class does not check the OTP
        // itself and passes it straight to the step.
        return flow.getCurrentOrStartNew().execute(step -> step.verifyEmailOtp(otp), EmailIdentityVerificationStep.class);
    }
}
