/*
 * Changes a device's push permission flag and then persists the changed device through the token
 * data provider. Both public methods follow the same order: mutate first, then save.
 */
package com.taldezo.iam.core.misc.impl.cronto.pushnotification;

import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.common.api.domain.model.persistency.exception.PersisterException;
import com.taldezo.iam.core.misc.impl.token.cronto.CrontoDeviceToken;
import com.taldezo.iam.core.misc.persistency.token.TokenDataProvider;

import lombok.AccessLevel;
import lombok.RequiredArgsConstructor;
import lombok.experimental.FieldDefaults;

@FieldDefaults(level = AccessLevel.PRIVATE, makeFinal = true)
@RequiredArgsConstructor
public class VascoPushDevicesHandler implements PushDevicesHandler {

	TokenDataProvider tokenDataProvider;

	@Override
	public void disallowPushNotificationFor(CrontoDeviceToken device) {
		device.disallowPushNotification();
		this.updateCrontoDevice(device);
	}

	@Override
	public void allowPushNotificationFor(CrontoDeviceToken device) {
		device.allowPushNotification();
		this.updateCrontoDevice(device);
	}

	/**
	 * Saves the device's delegate token. A PersisterException is rethrown as an unchecked
	 * FailureException, and by then the in-memory flag has already changed even though saving
	 * failed.
	 */
	private void updateCrontoDevice(CrontoDeviceToken device) {
		try {
			this.tokenDataProvider.updateToken(device.getDelegate());

		} catch (PersisterException e) {
			throw new FailureException(e);
		}
	}
}
