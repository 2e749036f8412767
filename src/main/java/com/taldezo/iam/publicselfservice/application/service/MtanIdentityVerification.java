/*
 * Passes a user-entered mTAN OTP to the mTAN identity verification step of the current flow. It
 * starts a new flow when none is active and returns the resulting FlowResult.
 */
package com.taldezo.iam.publicselfservice.application.service;

import com.taldezo.iam.common.api.domain.model.otp.UnverifiedOtp;
import com.taldezo.iam.flow.api.domain.model.flow.FlowResult;
import com.taldezo.iam.flow.domain.model.flow.FlowProvider;
import com.taldezo.iam.publicselfservice.domain.model.step.MtanIdentityVerificationStep;

import jakarta.inject.Inject;

public class MtanIdentityVerification {

    private final FlowProvider flow;

    @Inject
    public MtanIdentityVerification(FlowProvider flow) {
        this.flow = flow;
    }

    public FlowResult verifyMtanOtp(UnverifiedOtp otp) {
        // The lambda runs only against a MtanIdentityVerificationStep, which the class argument
        // selects. The OTP is handed on without checks in this class.
        return flow.getCurrentOrStartNew().execute(step -> step.verifyMtanOtp(otp),
                MtanIdentityVerificationStep.class);
    }
}
