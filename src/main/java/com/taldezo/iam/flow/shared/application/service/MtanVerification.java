/*
 * Routes four mTAN actions (OTP check, IAK check, resend-possible query and resend) to the
 * MtanVerificationStep of the current flow, starting a new flow if none exists, and returns the
 * FlowResult of each call.
 */
package com.taldezo.iam.flow.shared.application.service;

import com.taldezo.iam.common.api.domain.model.otp.UnverifiedOtp;
import com.taldezo.iam.flow.api.domain.model.flow.FlowResult;
import com.taldezo.iam.flow.api.domain.model.step.StepResult;
import com.taldezo.iam.flow.domain.model.flow.FlowProvider;
import com.taldezo.iam.flow.shared.domain.model.mtan.Iak;
import com.taldezo.iam.flow.shared.domain.model.step.mtan.MtanVerificationStep;

import jakarta.inject.Inject;

import java.util.function.Function;

public final class MtanVerification {

    private final FlowProvider flowProvider;

    @Inject
    public MtanVerification(FlowProvider flowProvider) {
        this.flowProvider = flowProvider;
    }

    public FlowResult verifyOtp(UnverifiedOtp otp) {
        return executeStepMethod(step -> step.verifyOtp(otp));
    }

    public FlowResult verifyIak(Iak iak) {
        return executeStepMethod(step -> step.verifyIak(iak));
    }

    public FlowResult isResendOtpPossible() {
        return executeStepMethod(MtanVerificationStep::isResendOtpPossible);
    }

    public FlowResult resendOtp() {
        return executeStepMethod(MtanVerificationStep::resendOtp);
    }

    /**
     * Each public method wraps its step call in a function, so fetching the flow and passing
     * MtanVerificationStep.class as the expected step type happen in one place.
     */
    private FlowResult executeStepMethod(Function<MtanVerificationStep, StepResult> stepMethod) {
        return flowProvider.getCurrentOrStartNew()
                .execute(stepMethod, MtanVerificationStep.class);
    }
}
