/*
 * Base class for factories that turn a push challenge into a notification shaped for the device's
 * platform. Subclasses implement create and can build their result through
 * createVendorSpecificPushNotification. That method gets the already prepared content string and
 * chooses between the iOS notification and the common notification.
 */
package com.taldezo.iam.core.misc.impl.cronto.pushnotification;

import com.taldezo.iam.core.misc.cronto.CrontoChallenge;
import com.taldezo.iam.core.misc.cronto.CrontoHandler.CrontoChallengeType;
import com.taldezo.iam.core.misc.cronto.CrontoHandler.PlatformType;
import com.taldezo.iam.core.misc.impl.token.cronto.CrontoDeviceToken;

import java.util.Optional;

public abstract class CrontoPushNotificationFactory {

    public abstract PushNotification create(
            CrontoDeviceToken selectedDevice,
            CrontoChallengeType pushChallengeType,
            String title,
            String subject,
            int numOfPendingTransactions,
            Optional<CrontoChallenge> challenge);

    protected PushNotification createVendorSpecificPushNotification(
            CrontoDeviceToken selectedDevice,
            CrontoChallengeType pushChallengeType,
            String title,
            String subject,
            int numOfPendingTransactions,
            String pushNotificationContent) {
        // Only the iOS variant carries a badge, set from numOfPendingTransactions, so a count of 3
        // shows as badge 3. The common variant leaves the count out and sets the challenge type
        // through type() instead of pushChallengeType().
        if (isIOSDevice(selectedDevice)) {
            return IOSPushNotification.builder()
                    .title(title)
                    .subject(subject)
                    .content(pushNotificationContent)
                    .pushChallengeType(pushChallengeType)
                    .badge(numOfPendingTransactions)
                    .build();
        }
        return CommonPushNotification.builder()
                .title(title)
                .subject(subject)
                .content(pushNotificationContent)
                .type(pushChallengeType).build();
    }

    private boolean isIOSDevice(CrontoDeviceToken device) {
        // A device with no recorded platform does not count as iOS and gets the common
        // notification. Rooted iOS counts the same as iOS.
        return device.getPlatformType().isPresent() &&
                (device.getPlatformType().get() == PlatformType.IOS || device.getPlatformType().get() == PlatformType.ROOTED_IOS);
    }

}
