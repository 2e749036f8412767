/*
 * Contract for a flow step that authenticates with an OATH OTP. checkOtp takes the submitted OTP
 * and returns a step result. The nested enums give its error code and the actions that ask for the
 * first or the next OTP.
 */
package com.taldezo.iam.flow.shared.domain.model.oath;

import com.taldezo.iam.authentication.api.domain.model.step.AuthenticationFlowStep;
import com.taldezo.iam.common.api.domain.model.otp.UnverifiedOtp;
import com.taldezo.iam.flow.api.domain.model.step.StepAction;
import com.taldezo.iam.flow.api.domain.model.step.StepError;
import com.taldezo.iam.flow.api.domain.model.step.StepResult;

public interface OathOtpAuthenticationStep extends AuthenticationFlowStep {

    enum OathOtpStepErrors implements StepError {
        OATH_OTP_WRONG
    }

    enum OathOtpStepActions implements StepAction {
        OATH_OTP_REQUIRED,
        NEXT_OATH_OTP_REQUIRED;
    }

    StepResult checkOtp(UnverifiedOtp otp);

}
