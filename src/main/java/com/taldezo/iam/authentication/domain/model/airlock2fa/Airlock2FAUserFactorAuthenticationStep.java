/*
 * Declares the operations and result codes of an Airlock 2FA authentication step: passcode checks,
 * device listing, switching to offline, zero-touch information, and offline QR code challenges
 * with OTP checks. The step also has the device-selection operations of the interfaces it extends.
 */
package com.taldezo.iam.authentication.domain.model.airlock2fa;

import com.taldezo.iam.factor.domain.model.airlock2fa.otp.Airlock2FAOtp;
import com.taldezo.iam.factor.domain.model.airlock2fa.otp.Airlock2FAPasscode;
import com.taldezo.iam.flow.api.domain.model.step.StepAction;
import com.taldezo.iam.flow.api.domain.model.step.StepError;
import com.taldezo.iam.flow.api.domain.model.step.StepResult;
import com.taldezo.iam.flow.shared.domain.model.airlock2fa.Airlock2FADeviceSelectionStep;

public interface Airlock2FAUserFactorAuthenticationStep
		extends Airlock2FAAuthenticationStep, Airlock2FADeviceSelectionStep {

	StepResult checkPasscode(Airlock2FAPasscode passcode);

	StepResult listDevices();

	StepResult switchToOffline();

	StepResult retrieveZeroTouchInformation();

	StepResult retrieveOfflineQrCodeChallenge();

	StepResult checkOfflineQrCodeOtp(Airlock2FAOtp otp);

	/**
	 * Actions tell the client which input the step waits for next, such as a device choice,
	 * polling or offline mode, a passcode, or a QR code OTP.
	 */
	enum Airlock2FAUserFactorAuthenticationStepAction implements StepAction {
		AIRLOCK_2FA_DEVICE_CHOICE_REQUIRED,
		AIRLOCK_2FA_POLLING_OR_OFFLINE_REQUIRED,
		AIRLOCK_2FA_PASSCODE_OR_QR_CODE_OTP_REQUIRED,
		AIRLOCK_2FA_QR_CODE_OTP_REQUIRED,
		AIRLOCK_2FA_PASSCODE_REQUIRED
	}

	/**
	 * Errors distinguish a wrong passcode from a wrong QR code OTP, matching checkPasscode and
	 * checkOfflineQrCodeOtp.
	 */
	enum Airlock2FAUserFactorAuthenticationStepError implements StepError {
		AIRLOCK_2FA_PASSCODE_WRONG,
		AIRLOCK_2FA_QR_CODE_OTP_WRONG
	}
}
