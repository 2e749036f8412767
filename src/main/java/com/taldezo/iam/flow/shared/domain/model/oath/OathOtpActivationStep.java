package com.taldezo.iam.flow.shared.domain.model.oath;

import com.taldezo.iam.common.api.domain.model.otp.UnverifiedOtp;
import com.taldezo.iam.flow.api.domain.model.step.FlowStep;
import com.taldezo.iam.flow.api.domain.model.step.StepResult;

/**
 * Flow step for the activation of an OATH OTP token.
 */
public interface OathOtpActivationStep extends FlowStep {

    /**
     * Checks the given OTP on the activation step.
     *
     * @param unverifiedOtp
     *            the OTP to check
     * @return the step result
     */
    StepResult complete(UnverifiedOtp unverifiedOtp);
}
