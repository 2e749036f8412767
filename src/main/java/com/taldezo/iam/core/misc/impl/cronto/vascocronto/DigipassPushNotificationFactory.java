/*
 * Builds push notifications whose content is a transaction-data string made from the selected
 * device's account id, then delegates to the inherited vendor-specific builder. The title,
 * subject, challenge type and pending-transaction count pass through unchanged. The
 * crontoChallenge argument is not used.
 */
package com.taldezo.iam.core.misc.impl.cronto.vascocronto;

import com.taldezo.iam.core.misc.cronto.CrontoChallenge;
import com.taldezo.iam.core.misc.cronto.CrontoHandler;
import com.taldezo.iam.core.misc.impl.cronto.pushnotification.CrontoPushNotificationFactory;
import com.taldezo.iam.core.misc.impl.cronto.pushnotification.PushNotification;
import com.taldezo.iam.core.misc.impl.token.cronto.CrontoDeviceToken;

import java.util.Optional;

import lombok.NonNull;
import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
public final class DigipassPushNotificationFactory extends CrontoPushNotificationFactory
{
    @NonNull
    private final String transactionDataSigningNotificationActionId;

    @Override
    public PushNotification create( CrontoDeviceToken selectedDevice, CrontoHandler.CrontoChallengeType pushChallengeType, String title, String subject, int numOfPendingTransactions, Optional<CrontoChallenge> crontoChallenge )
    {
        final String pushNotificationContent = formatPushNotificationContent( selectedDevice.getAccountId()
            .getId() );

        return createVendorSpecificPushNotification( selectedDevice, pushChallengeType, title, subject, numOfPendingTransactions, pushNotificationContent );
    }

    private String formatPushNotificationContent( String content )
    {
        // The string is the literal "01", then the content, then the literal "00", then the action
        // id. For example, account id "ABC" with action id "X1" gives "01ABC00X1".
        final StringBuilder transactionData = new StringBuilder().append( "01" )
            .append( content )
            .append( "00" )
            .append( transactionDataSigningNotificationActionId );
        return transactionData.toString();
    }

}
