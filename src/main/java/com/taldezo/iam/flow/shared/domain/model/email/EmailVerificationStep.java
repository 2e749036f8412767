/*
 * Contract for a flow step that checks an email one-time password; it adds verifyEmailOtp and
 * names the address attribute key, the action requesting the code, and the errors for wrong or
 * expired codes.
 */
package com.taldezo.iam.flow.shared.domain.model.email;

import com.taldezo.iam.authentication.api.domain.model.step.AuthenticationFlowStep;
import com.taldezo.iam.common.api.domain.model.otp.UnverifiedOtp;
import com.taldezo.iam.flow.api.domain.model.step.StepAction;
import com.taldezo.iam.flow.api.domain.model.step.StepError;
import com.taldezo.iam.flow.api.domain.model.step.StepResult;

public interface EmailVerificationStep extends AuthenticationFlowStep {

   String EMAIL_ADDRESS_ATTRIBUTE = "emailAddress";

   StepResult verifyEmailOtp(UnverifiedOtp otp);

   enum EmailVerificationStepAction implements StepAction { EMAIL_OTP_REQUIRED }
   enum EmailVerificationStepError implements StepError { EMAIL_OTP_WRONG, EMAIL_OTP_EXPIRED }

}
