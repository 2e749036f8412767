/*
 * Base for push app handlers that activate push per device through a dedicated challenge.
 * Activation is judged by whether the device already holds a push notification id. Subclasses
 * supply challenge creation, usage counting, reminder period and transaction parsing and lookup.
 */
package com.taldezo.iam.core.misc.impl.cronto.pushnotification;

import com.taldezo.iam.base.api.domain.model.user.UserId;
import com.taldezo.iam.common.api.domain.model.cronto.CrontoDeviceId;
import com.taldezo.iam.core.misc.cronto.CrontoChallenge;
import com.taldezo.iam.core.misc.impl.cronto.CrontoOnlineTransaction;
import com.taldezo.iam.core.misc.impl.cronto.PendingCrontoTransaction;
import com.taldezo.iam.core.misc.impl.token.cronto.CrontoDeviceToken;

import jakarta.servlet.http.HttpServletRequest;

import java.util.Optional;

public abstract class PushAppHandlerWithActivation implements PushAppHandler {

	public abstract CrontoChallenge generatePushActivationChallenge(UserId userId);

	public abstract void updateTotalUsagesWhenPushActivationSkipped(UserId userId, CrontoDeviceId deviceId);

	public abstract Integer getPushNotificationsReminderPeriod();

	/**
	 * True for a software device without a push id. Once an id is stored, manual activation is no
	 * longer offered.
	 */
	@Override
	public boolean canPushBeManuallyActivated(CrontoDeviceToken deviceToken) {
		return !deviceToken.isHardwareDevice() && !isPushActivated(deviceToken);
	}

	/**
	 * True only when a software device is activated but not yet allowed. For example, a device
	 * with an id and push disallowed gives true, and a device with no id gives false.
	 */
	@Override
	public boolean canPushBeAllowed(CrontoDeviceToken deviceToken) {
		return !deviceToken.isHardwareDevice() && isPushActivatedButNotAllowed(deviceToken);
	}

	public abstract CrontoOnlineTransaction createOnlineTransaction(HttpServletRequest request);

	public abstract Optional<PendingCrontoTransaction> retrieveTransactionDetails(CrontoOnlineTransaction onlineTransaction);

	/**
	 * A stored push notification id alone counts as activated, whatever the allowed flag says.
	 */
	private boolean isPushActivated(CrontoDeviceToken deviceToken) {
		return deviceToken.getPushNotificationId().isPresent();
	}

	private boolean isPushActivatedButNotAllowed(CrontoDeviceToken deviceToken) {
		return deviceToken.getPushNotificationId().isPresent() && !deviceToken.isPushNotificationAllowed();
	}
}
