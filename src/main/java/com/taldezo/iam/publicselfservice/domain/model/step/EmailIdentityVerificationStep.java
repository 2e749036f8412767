/*
 * Declares an authentication flow step that checks an email OTP through `verifyEmailOtp`, together
 * with the action asking for the OTP and the errors for a wrong or expired value.
 */
package com.taldezo.iam.publicselfservice.domain.model.step;

import com.taldezo.iam.authentication.api.domain.model.step.AuthenticationFlowStep;
import com.taldezo.iam.common.api.domain.model.otp.UnverifiedOtp;
import com.taldezo.iam.flow.api.domain.model.step.StepAction;
import com.taldezo.iam.flow.api.domain.model.step.StepError;
import com.taldezo.iam.flow.api.domain.model.step.StepResult;

/**
 * Verify a user identity by an OTP sent by email.
 */
public interface EmailIdentityVerificationStep extends AuthenticationFlowStep {

    StepResult verifyEmailOtp(UnverifiedOtp otp);

    enum EmailOtpStepAction implements StepAction {
        EMAIL_OTP_REQUIRED
    }

    enum EmailOtpStepError implements StepError {
        EMAIL_OTP_WRONG,
        EMAIL_OTP_EXPIRED
    }
}
