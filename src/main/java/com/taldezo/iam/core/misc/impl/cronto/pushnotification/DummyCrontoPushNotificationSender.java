/*
 * Test sender that delivers nothing: it only logs the device id, title and subject and reports
 * success, or reports failure when failure simulation is on. It is licensed under the Cronto
 * module and can be configured as the pushNotificationSender of a push app handler.
 */
package com.taldezo.iam.core.misc.impl.cronto.pushnotification;

import com.taldezo.iam.core.misc.cronto.CrontoPushNotificationSender;
import com.taldezo.iam.core.misc.impl.token.cronto.CrontoDeviceToken;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.elog.api.LogTypes;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.license.PluginLicenseRestriction;
import com.taldezo.iam.plugin.api.annotation.property.BooleanProperty;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.NoArgsConstructor;

@Plugin(description = "Dummy Cronto push notification sender.")
@PluginLicenseRestriction(moduleAffiliation = "Cronto")
@AllArgsConstructor
@NoArgsConstructor
@Builder
public class DummyCrontoPushNotificationSender implements CrontoPushNotificationSender {

	/**
	 * Defaults to false, both from the property default and from the builder and no-argument
	 * constructor.
	 */
	@BooleanProperty(description = "If enabled, a failure is simulated by returning false on sending a push notification.", optional = true, defaultValue = "false")
	private boolean simulateFailure;

	private static final ELogger LOG = ELoggerFactory.getLogger(DummyCrontoPushNotificationSender.class);

	/**
	 * Returns false without sending when simulateFailure is set, and true otherwise. Both branches
	 * read the device and notification, so neither may be null.
	 */
	@Override
	public boolean sendPushNotification(CrontoDeviceToken device, PushNotification notification) {
		if (this.simulateFailure) {
			LOG.info(LogTypes.SERVER_INFO_SYS, "Simulating failure on sending push notification to device with id '" + device.getDeviceIdForDisplay() + "' with title '" + notification.getTitle() + "' and subject '" + notification.getSubject() + "'.");
			return false;
		}
		LOG.info(LogTypes.SERVER_INFO_SYS, "Sent dummy push notification to device with id '" + device.getDeviceIdForDisplay() + "' with title '" + notification.getTitle() + "' and subject '" + notification.getSubject() + "'.");
		return true;
	}

}
