/*
 * Declares an authentication flow step that checks a one-time password. It also declares the
 * action the step reports while waiting for an OTP and the error it reports for a wrong value.
 */
package com.taldezo.iam.flow.shared.domain.model.vasco;

import com.taldezo.iam.authentication.api.domain.model.step.AuthenticationFlowStep;
import com.taldezo.iam.common.api.domain.model.otp.UnverifiedOtp;
import com.taldezo.iam.flow.api.domain.model.step.StepAction;
import com.taldezo.iam.flow.api.domain.model.step.StepError;
import com.taldezo.iam.flow.api.domain.model.step.StepResult;

/**
 * A step that checks a Vasco OTP.
 */
public interface VascoOtpCheckingStep extends AuthenticationFlowStep {

    /**
     * Takes an OTP that has not been verified yet and returns the step's outcome.
     */
    StepResult checkOtp(UnverifiedOtp unverifiedOtp);

    enum VascoOtpStepActions implements StepAction {
        VASCO_OTP_REQUIRED
    }

    enum VascoOtpStepErrors implements StepError {
        VASCO_OTP_WRONG
    }

}
