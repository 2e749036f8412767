/*
 * Contract for the authentication step that CrontoActivation drives. It has methods to fetch a
 * first and a second activation challenge and to check the OTP answered to each, where the second
 * check also takes a device name. It also defines the actions and errors such a step can report.
 */
package com.taldezo.iam.flow.shared.domain.model.cronto;

import com.taldezo.iam.authentication.api.domain.model.step.AuthenticationFlowStep;
import com.taldezo.iam.core.domain.model.cronto.CrontoOtp;
import com.taldezo.iam.flow.api.domain.model.step.StepAction;
import com.taldezo.iam.flow.api.domain.model.step.StepError;
import com.taldezo.iam.flow.api.domain.model.step.StepResult;

public interface CrontoActivationStep extends AuthenticationFlowStep {

    StepResult retrieveFirstActivationChallenge();

    StepResult checkFirstActivationOtp(CrontoOtp otp);

    StepResult retrieveSecondActivationChallenge();

    StepResult checkSecondActivationOtp(CrontoOtp otp, String deviceName);

    /**
     * Actions a step can report as the input required next.
     */
    enum CrontoActivationStepActions implements StepAction {
        CRONTO_ACTIVATION_START_REQUIRED,
        CRONTO_ACTIVATION_START_WITHOUT_LETTER_REQUIRED,
        CRONTO_ACTIVATION_COMPLETE_REQUIRED
    }

    /**
     * Errors a step can report when an activation request cannot proceed.
     */
    enum CrontoActivationStepErrors implements StepError {
        CRONTO_OTP_WRONG,
        CRONTO_LETTER_INVALID,
        /**
         * Reported in case the plugin does not know how to react to the Cronto registration request because of incompatible
         * platform identifiers.
         */
        ILLEGAL_CRONTO_PLATFORM,
        CRONTO_DEVICE_ALREADY_EXISTS,
        CRONTO_DEVICE_LIMIT_REACHED,
        CRONTO_LETTER_USAGE_LIMIT_REACHED
    }
}
