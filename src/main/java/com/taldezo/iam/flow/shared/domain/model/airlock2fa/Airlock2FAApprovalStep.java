package com.taldezo.iam.flow.shared.domain.model.airlock2fa;

import com.taldezo.iam.airlock2fa.api.domain.model.Airlock2FADeviceId;
import com.taldezo.iam.factor.domain.model.airlock2fa.otp.Airlock2FAOtp;
import com.taldezo.iam.factor.domain.model.airlock2fa.otp.Airlock2FAPasscode;
import com.taldezo.iam.flow.api.domain.model.step.FlowStep;
import com.taldezo.iam.flow.api.domain.model.step.StepAction;
import com.taldezo.iam.flow.api.domain.model.step.StepError;
import com.taldezo.iam.flow.api.domain.model.step.StepResult;

/**
 * Flow step that gets an Airlock 2FA approval through several paths: online polling, an offline QR
 * code with OTP entry, a mobile-only short-lived challenge, device choice and a passcode. Every
 * operation reports its outcome as a StepResult. The nested actions interface lists the actions
 * those results can carry, which tell the client which input the step expects next. The errors
 * interface lists the failures a result can report: a wrong OTP, a failed device choice, a failed
 * approval and a wrong passcode. The boolean of pollOnlineValidation selects between full polling
 * and a single initial poll.
 */
public interface Airlock2FAApprovalStep extends FlowStep {

    /**
     * Defines the actions returned by the step.
     */
    interface Airlock2FAApprovalStepActions {

        /**
         * @return Airlock 2FA polling is required.
         */
        StepAction pollingRequired();

        /**
         * @return QR code scanning and OTP entry is required.
         */
        StepAction qrCodeOtpRequired();

        /**
         * @return Airlock 2FA polling or fallback to offline mode is possible.
         */
        StepAction pollingOrOfflineRequired();

        /**
         * @return Airlock 2FA device choice is required.
         */
        StepAction deviceChoiceRequired();

        /**
         * @return Airlock 2FA mobile-only short-lived online QR code/challenge retrieval is required.
         */
        StepAction mobileOnlyChallengeRetrievalRequired();

        /**
         * @return passcode is required.
         */
        StepAction passcodeRequired();
    }

    /**
     * Defines the errors returned by the step.
     */
    interface Airlock2FAApprovalStepErrors {

        /**
         * @return Airlock 2FA authentication code is incorrect.
         */
        StepError qrCodeOtpWrong();

        /**
         * @return Airlock 2FA device choice failed.
         */
        StepError deviceChoiceFailed();

        /**
         * @return Airlock 2FA approval failed.
         */
        StepError approvalFailed();

        /**
         * @return passcode is wrong.
         */
        StepError passcodeWrong();
    }

    /**
     * Checks the Airlock 2FA OTP/authentication code.
     *
     * @param otp the Airlock 2FA OTP/authentication code
     * @return failure if OTP is invalid, success otherwise
     */
    StepResult checkOtp(Airlock2FAOtp otp);

    /**
     * Retrieves an offline authentication QR code for the authentication token device.
     *
     * @return the QR code image
     */
    StepResult retrieveOfflineQrCode();

    /**
     * Retrieves a short lived online QR code or challenge for the authentication token device.
     *
     * @return the short lived online QR code or challenge
     */
    StepResult retrieveMobileOnlyChallenge();

    /**
     * Polls for an authentication token device validation.
     *
     * @param queryOnly if true only the query result is requested, if false the actual polling result
     * @return undecided for no well-known decision, approved for approval, denied for denial, failure for an Airlock 2FA
     * backend communication error
     */
    StepResult pollOnlineValidation(boolean queryOnly);

    /**
     * Switch to offline mode (only if Airlock 2FA online mode is still undecided).
     */
    StepResult switchToOffline();

    /**
     * @return the Airlock 2FA devices of the user.
     */
    StepResult listDevices();

    /**
     * Selects an authentication device.
     *
     * @param deviceId Airlock 2FA device ID
     */
    StepResult selectDevice(Airlock2FADeviceId deviceId);

    /**
     * Checks the 2FA passcode.
     *
     * @param passcode the user entered passcode
     * @return wrong passcode failure for an incorrect passcode
     */
    StepResult checkPasscode(Airlock2FAPasscode passcode);
}
