/*
 * Contract for a step that verifies identity with an OTP the user sends back. verifyMtanOtp checks
 * the input, and the nested enums name the possible outcomes: a wrong or expired OTP, or an OTP
 * still required.
 */
package com.taldezo.iam.publicselfservice.domain.model.step;

import com.taldezo.iam.authentication.api.domain.model.step.AuthenticationFlowStep;
import com.taldezo.iam.common.api.domain.model.otp.UnverifiedOtp;
import com.taldezo.iam.flow.api.domain.model.step.StepAction;
import com.taldezo.iam.flow.api.domain.model.step.StepError;
import com.taldezo.iam.flow.api.domain.model.step.StepResult;

public interface MtanIdentityVerificationStep extends AuthenticationFlowStep {

	StepResult verifyMtanOtp(UnverifiedOtp userInput);

	enum MtanOtpStepError implements StepError {
		MTAN_OTP_WRONG, MTAN_OTP_EXPIRED
	}

	enum MtanOtpStepAction implements StepAction {
		MTAN_OTP_REQUIRED
	}

}
