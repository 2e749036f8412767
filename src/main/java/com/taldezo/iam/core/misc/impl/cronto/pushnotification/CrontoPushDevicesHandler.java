/*
 * Turns push notifications on or off for a device and saves the change. Each public method first
 * changes the flag on the device token. It then hands the token's delegate to the token data
 * provider, so the stored record matches the in-memory state. Persistence errors are rethrown as
 * unchecked FailureException.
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
public final class CrontoPushDevicesHandler implements PushDevicesHandler {

    private final TokenDataProvider tokenDataProvider;

    @Override
    public void disallowPushNotificationFor(CrontoDeviceToken device) {
        device.disallowPushNotification();
        // The save has to follow the flag change, or the stored record would keep the old
        // permission.
        updateCrontoDevice(device);
    }

    @Override
    public void allowPushNotificationFor(CrontoDeviceToken device) {
        device.allowPushNotification();
        updateCrontoDevice(device);
    }

    private void updateCrontoDevice(CrontoDeviceToken device) {
        try {
            // What gets written is the delegate token, not the wrapper that received the flag
            // change.
            tokenDataProvider.updateToken(device.getDelegate());
        } catch (PersisterException e) {
            throw new FailureException(e);
        }
    }

}
