package com.taldezo.iam.flow.shared.domain.model.step.mtan;

import com.taldezo.iam.authentication.api.domain.model.step.AuthenticationFlowStep;
import com.taldezo.iam.common.api.domain.model.otp.UnverifiedOtp;
import com.taldezo.iam.flow.api.domain.model.step.StepAction;
import com.taldezo.iam.flow.api.domain.model.step.StepError;
import com.taldezo.iam.flow.api.domain.model.step.StepResult;
import com.taldezo.iam.flow.shared.domain.model.mtan.Iak;

/**
 * {@link AuthenticationFlowStep} that handles the user interaction by interpreting all user inputs.
 */
public interface MtanVerificationStep extends AuthenticationFlowStep {
    /**
     * These are attribute names as strings, so changing a value changes the key consumers see even
     * if the constant name stays.
     */
    String RESEND_POSSIBLE_ATTRIBUTE = "resendPossible";
    String PHONE_NUMBER_ATTRIBUTE = "phoneNumber";

    /**
     * Use the provided OTP to verify the current challenge.
     * @param unverifiedOtp the OTP provided by the user
     * @return the {@link StepResult} of the verification
     */
    StepResult verifyOtp(UnverifiedOtp unverifiedOtp);

    /**
     * Use the provided IAK to verify the current challenge.
     * @param iak the IAK provided by the user
     * @return the {@link StepResult} of the verification
     */
    StepResult verifyIak(Iak iak);

    /**
     * Checks whether resending the OTP is possible.
     * @return a {@link StepResult} telling whether the resending is possible
     */
    StepResult isResendOtpPossible();

    /**
     * Resend the OTP to the given destination.
     * @return a {@link StepResult}
     */
    StepResult resendOtp();

    /**
     * Step actions that can be returned.
     */
    enum MtanVerificationStepActions implements StepAction {
        /**
         * Each action names the input expected next, matching the OTP_REQUIRED and IAK_REQUIRED
         * states of MtanVerificationStepSession.
         */
        MTAN_REGISTRATION_OTP_REQUIRED,
        MTAN_REGISTRATION_IAK_REQUIRED;
    }

    /**
     * Errors that can be returned inside a {@link StepResult}.
     */
    enum MtanVerificationStepError implements StepError {
        IAK_WRONG;
    }

}
