package com.taldezo.iam.core.misc.impl.cronto.pushnotification;

import com.taldezo.iam.base.api.domain.model.user.UserId;
import com.taldezo.iam.common.api.domain.model.persistency.exception.PersisterException;
import com.taldezo.iam.core.misc.cronto.CrontoChallenge;
import com.taldezo.iam.core.misc.cronto.CrontoPushNotificationIdRequest;
import com.taldezo.iam.core.misc.cronto.CrontoPushNotificationSender;
import com.taldezo.iam.core.misc.impl.cronto.CrontoOnlineTransaction;
import com.taldezo.iam.core.misc.impl.token.cronto.CrontoChallengeToken;
import com.taldezo.iam.core.misc.impl.token.cronto.CrontoDeviceToken;

import jakarta.servlet.http.HttpServletRequest;

import java.util.List;
import java.util.Optional;

/**
 * Per-app push behaviour: where notifications come from, which devices get them and how responses
 * update challenge tokens.
 */
public interface PushAppHandler {
	CrontoPushNotificationFactory getPushNotificationFactory();

	CrontoPushNotificationSender getPushNotificationSender();

	/**
	 * Whether the user may start push activation for this device.
	 */
	boolean canPushBeManuallyActivated(CrontoDeviceToken deviceToken);

	/**
	 * Whether an already known device may be switched to receive push.
	 */
	boolean canPushBeAllowed(CrontoDeviceToken deviceToken);

	/**
	 * @return Tokens that have a push topic registered and have enabled push notifications
	 */
	List<CrontoDeviceToken> getPushEnabledDevices(UserId userId);

	/**
	 * Whether this app can take part in scan-and-login.
	 */
	boolean supportsScanAndLogin();

	/**
	 * Parses an incoming request to extract the data required to obtain a push notification id
	 * @return the push notification data if present in request
	 */
	Optional<CrontoPushNotificationIdRequest> parsePushNotificationIdRequest(
			HttpServletRequest request) throws PersisterException;

	/**
	 * Stores the id for the device; storage failures surface as PersisterException.
	 */
	void registerPushNotificationId(CrontoDeviceToken device, String pushNotificationId) throws PersisterException;

	/**
	 * Converts the challenge before sending to the devices.
	 */
	Optional<CrontoChallenge> convertToTransactionIdChallenge(CrontoChallenge challenge, CrontoChallengeToken challengeToken);

	/**
	 * Update the challenge with the response.
	 */
	void updateChallengeTokenWithResponse(CrontoOnlineTransaction response);
}
