/*
 * Extends the generic OTP-checking step with a resend operation; it names attribute keys for
 * resend availability and the address, plus the check-required action and the refused-resend
 * error.
 */
package com.taldezo.iam.flow.shared.domain.model.emailotp;

import com.taldezo.iam.flow.api.domain.model.step.StepAction;
import com.taldezo.iam.flow.api.domain.model.step.StepError;
import com.taldezo.iam.flow.api.domain.model.step.StepResult;
import com.taldezo.iam.flow.shared.domain.model.otp.GenericOtpCheckingStep;

public interface EmailOtpCheckingStep extends GenericOtpCheckingStep {

   String RESEND_POSSIBLE_ATTRIBUTE = "resendPossible";
   String EMAIL_ADDRESS_ATTRIBUTE = "emailAddress";

   StepResult resend();

   enum EmailOtpStepActions implements StepAction { EMAIL_OTP_CHECK_REQUIRED }
   enum EmailOtpStepErrors implements StepError { EMAIL_OTP_RESEND_REFUSED }

}
