/*
 * Drives an mTAN one-time-password step: callers can get the number choice, select a token by id,
 * ask whether a resend is possible, request one, and submit an OTP. Each public operation is a
 * one-line delegate that passes a function to executeStepMethod. That method runs it against the
 * MtanOtpCheckingStep of the flow from FlowProvider.getCurrentOrStartNew. No state is held besides
 * the provider, so this class enforces no order between the calls.
 */
package com.taldezo.iam.flow.shared.application.service.mtan;

import com.taldezo.iam.common.api.domain.model.otp.UnverifiedOtp;
import com.taldezo.iam.flow.api.domain.model.flow.FlowResult;
import com.taldezo.iam.flow.api.domain.model.step.StepResult;
import com.taldezo.iam.flow.domain.model.flow.FlowProvider;
import com.taldezo.iam.flow.shared.domain.model.mtan.MtanOtpCheckingStep;

import jakarta.inject.Inject;

import java.util.function.Function;

public final class MtanOtpCheck {

    private final FlowProvider flowProvider;

    @Inject
    public MtanOtpCheck(FlowProvider flowProvider) {
        this.flowProvider = flowProvider;
    }

    public FlowResult checkOtp(UnverifiedOtp otp) {
        return executeStepMethod(step -> step.checkOtp(otp));
    }

    public FlowResult getNumberChoice() {
        return executeStepMethod(MtanOtpCheckingStep::getNumberChoice);
    }

    public FlowResult selectMtanToken(final String mtanTokenId) {
        return executeStepMethod(step -> step.selectMtanToken(mtanTokenId));
    }

    public FlowResult resendOtp() {
        return executeStepMethod(MtanOtpCheckingStep::resendOtp);
    }

    public FlowResult resendOtpPossible() {
        return executeStepMethod(MtanOtpCheckingStep::resendOtpPossible);
    }

    private FlowResult executeStepMethod(Function<MtanOtpCheckingStep, StepResult> stepMethod) {
        return flowProvider.getCurrentOrStartNew().execute(stepMethod, MtanOtpCheckingStep.class);
    }
}
