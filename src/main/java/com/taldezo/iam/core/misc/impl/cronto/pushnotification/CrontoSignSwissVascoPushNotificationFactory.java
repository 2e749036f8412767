/*
 * Builds push notification messages for CrontoSign Swiss devices on the Vasco stack. create
 * requires a Vasco device token and a present Vasco challenge, otherwise it throws
 * FailureException. It joins a fixed prefix, a version, the device's account id and the
 * challenge's raw string into the message body. The remaining fields are passed unchanged to the
 * inherited createVendorSpecificPushNotification.
 */
package com.taldezo.iam.core.misc.impl.cronto.pushnotification;

import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.core.misc.cronto.CrontoChallenge;
import com.taldezo.iam.core.misc.cronto.CrontoHandler;
import com.taldezo.iam.core.misc.impl.cronto.vascocronto.VascoCrontoChallenge;
import com.taldezo.iam.core.misc.impl.token.cronto.CrontoDeviceToken;
import com.taldezo.iam.core.misc.impl.token.cronto.vascocronto.VascoCrontoDeviceToken;

import java.util.Optional;

public class CrontoSignSwissVascoPushNotificationFactory extends CrontoPushNotificationFactory {

    /**
     * Together with VERSION this forms the fixed three-character header "101" at the start of
     * every message.
     */
    private static final String CRONTO_ID_PREFIX = "1";

    private static final String VERSION = "01";

    @Override
    public PushNotification create(CrontoDeviceToken selectedDevice,
            CrontoHandler.CrontoChallengeType pushChallengeType,
            String title,
            String subject,
            int numOfPendingTransactions,
            Optional<CrontoChallenge> crontoChallenge) {
        VascoCrontoChallenge challenge = getVascoCrontoChallenge(crontoChallenge);
        VascoCrontoDeviceToken deviceToken = getVascoCrontoDeviceToken(selectedDevice);
        // getRawChallengeString().get() throws NoSuchElementException if the challenge has no raw
        // string.
        String message = formatPushNotificationContent(deviceToken.getAccountId().getId(), challenge.getRawChallengeString().get());
        return createVendorSpecificPushNotification(selectedDevice, pushChallengeType, title, subject, numOfPendingTransactions, message);
    }

    private VascoCrontoDeviceToken getVascoCrontoDeviceToken(CrontoDeviceToken crontoDeviceToken) {
        if (!(crontoDeviceToken instanceof VascoCrontoDeviceToken)) {
            throw new FailureException("Cronto device token is of wrong type.");
        }
        return (VascoCrontoDeviceToken) crontoDeviceToken;
    }

    private VascoCrontoChallenge getVascoCrontoChallenge(Optional<CrontoChallenge> crontoChallenge) {
        // An empty Optional and a non-Vasco challenge are reported by the same "missing" failure.
        return crontoChallenge.filter(VascoCrontoChallenge.class::isInstance)
                .map(VascoCrontoChallenge.class::cast)
                .orElseThrow(() -> new FailureException("Cronto challenge is missing"));
    }

    private String formatPushNotificationContent(String accountId, String content) {
        // Plain concatenation with no separators: account id "A7" and content "XYZ" give
        // "101A7XYZ".
        return CRONTO_ID_PREFIX + VERSION + accountId + content;
    }

}
