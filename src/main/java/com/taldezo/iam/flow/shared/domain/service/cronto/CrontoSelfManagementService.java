package com.taldezo.iam.flow.shared.domain.service.cronto;

import com.taldezo.iam.base.api.domain.model.user.UserId;
import com.taldezo.iam.common.domain.model.cronto.ExternalCrontoDeviceId;
import com.taldezo.iam.core.domain.model.cronto.CrontoOtp;
import com.taldezo.iam.core.domain.model.cronto.challenge.CrontoDeactivationChallenge;
import com.taldezo.iam.core.misc.cronto.CrontoHandler;
import com.taldezo.iam.core.misc.impl.cronto.CrontoActivationSession;
import com.taldezo.iam.core.misc.impl.token.cronto.CrontoDeviceToken;
import com.taldezo.iam.flow.shared.domain.model.cronto.CompleteDeviceActivationResult;
import com.taldezo.iam.flow.shared.domain.model.cronto.StartDeviceActivationResult;

import java.util.List;
import java.util.Optional;

@SuppressWarnings({
	"PMD.CouplingBetweenObjects",
})
public interface CrontoSelfManagementService {

	/**
	 * Starts an activation with an on-screen cryptogram. If the user has a valid and usable letter, its activation
	 * challenge is used.
	 */
	CrontoActivationSession startOnScreenActivation(UserId user);

	/**
	 * Start adding a device for the given {@link UserId}, which includes validating the {@code activationOtp} entered by
	 * the user. Expects an existing, valid letter for the given user. If you want to support first-token creation via an
	 * activation session without a letter, use {@link #verifyActivationOtp(CrontoActivationSession, CrontoOtp)} instead.
	 */
	StartDeviceActivationResult startDeviceActivation(UserId userId, CrontoOtp activationOtp);

	/** Verifies the OTP of the first on-screen activation challenge of the given session */
	StartDeviceActivationResult verifyActivationOtp(CrontoActivationSession challengeSession, CrontoOtp otp);

	/** Completes the activation of a given activated {@link CrontoActivationSession}. */
	CompleteDeviceActivationResult completeDeviceActivation(String deviceName, CrontoOtp enteredCode,
		CrontoActivationSession activationSession);

	boolean canActivateDeviceOnScreen(UserId userId, CrontoHandler.CrontoSelfRegistrationContext context);

	// If the device cannot be found, a log-safe form of the given raw ID is returned instead of
	// throwing.
	String getDeviceIdForLogging(UserId userId, ExternalCrontoDeviceId deviceId);

	// Devices come back sorted by generation date, oldest first, with devices lacking a date
	// placed first.
	List<CrontoDeviceToken> getDevicesByUsername(UserId username);

	CrontoDeviceToken getDevice(UserId userId, ExternalCrontoDeviceId deviceId);

	void updateLabel(UserId userId, ExternalCrontoDeviceId deviceId, String label);

	// Throws if the device is unknown, is the user's only device, or is the last enabled one while
	// settings forbid disabling all. The challenge is returned only when settings ask for it.
	Optional<CrontoDeactivationChallenge> deleteDevice(UserId userId, ExternalCrontoDeviceId deviceId);

	void enableDevice(UserId userId, ExternalCrontoDeviceId deviceId);

	// Disabling an already inactive device does nothing and is not checked against the
	// last-enabled rule.
	void disableDevice(UserId userId, ExternalCrontoDeviceId deviceId);

	void allowPushNotifications(UserId userId, ExternalCrontoDeviceId deviceId);

	void disallowPushNotification(UserId userId, ExternalCrontoDeviceId deviceId);

}
