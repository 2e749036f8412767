/*
 * Switches a device's push permission on or off.
 */
package com.taldezo.iam.core.misc.impl.cronto.pushnotification;

import com.taldezo.iam.core.misc.impl.token.cronto.CrontoDeviceToken;

public interface PushDevicesHandler {

	void disallowPushNotificationFor(CrontoDeviceToken device);

	void allowPushNotificationFor(CrontoDeviceToken device);

}
