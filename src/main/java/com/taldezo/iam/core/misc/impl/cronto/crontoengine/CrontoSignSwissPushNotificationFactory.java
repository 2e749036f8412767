/*
 * Turns a pending Cronto challenge into a vendor-specific push notification for one device. The
 * challenge must be present and must be a CrontoEngineChallenge; an empty Optional or any other
 * CrontoChallenge implementation fails with FailureException before anything is built. The image
 * data generated from the engine challenge becomes the notification content. Device, challenge
 * type, title, subject and pending count are passed unchanged to the inherited
 * createVendorSpecificPushNotification.
 */
package com.taldezo.iam.core.misc.impl.cronto.crontoengine;

import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.core.misc.cronto.CrontoChallenge;
import com.taldezo.iam.core.misc.cronto.CrontoHandler;
import com.taldezo.iam.core.misc.impl.cronto.pushnotification.CrontoPushNotificationFactory;
import com.taldezo.iam.core.misc.impl.cronto.pushnotification.PushNotification;
import com.taldezo.iam.core.misc.impl.token.cronto.CrontoDeviceToken;

import java.util.Optional;

/**
 * Builds the push notifications of the CrontoSign Swiss app for the Cronto engine: the content is the
 * image data of the (transaction id) challenge, as upper case hex.
 */
public class CrontoSignSwissPushNotificationFactory extends CrontoPushNotificationFactory {

    @Override
    public PushNotification create(CrontoDeviceToken selectedDevice,
            CrontoHandler.CrontoChallengeType pushChallengeType,
            String title,
            String subject,
            int numOfPendingTransactions,
            Optional<CrontoChallenge> challenge) {
        CrontoEngineChallenge engineChallenge = challenge.filter(CrontoEngineChallenge.class::isInstance)
                .map(CrontoEngineChallenge.class::cast)
                .orElseThrow(() -> new FailureException("Cronto challenge is missing"));
        return createVendorSpecificPushNotification(selectedDevice, pushChallengeType, title, subject,
                numOfPendingTransactions, engineChallenge.generateImageData());
    }
}
