/*
 * Contract for a flow step that checks a one-time password of any kind. checkOtp handles a
 * submitted OTP, and the nested enums are the errors and actions that
 * GenericOtpCheckingResultMapper puts into its step results.
 */
package com.taldezo.iam.flow.shared.domain.model.otp;

import com.taldezo.iam.authentication.api.domain.model.step.AuthenticationFlowStep;
import com.taldezo.iam.common.api.domain.model.otp.UnverifiedOtp;
import com.taldezo.iam.flow.api.domain.model.step.StepAction;
import com.taldezo.iam.flow.api.domain.model.step.StepError;
import com.taldezo.iam.flow.api.domain.model.step.StepResult;

public interface GenericOtpCheckingStep extends AuthenticationFlowStep {

    enum GenericOtpStepErrors implements StepError {
        OTP_WRONG,
        OTP_EXPIRED;
    }

    enum GenericOtpStepActions implements StepAction {
        OTP_REQUIRED,
        NEXT_OTP_REQUIRED;
    }

    StepResult checkOtp(UnverifiedOtp otp);

}
