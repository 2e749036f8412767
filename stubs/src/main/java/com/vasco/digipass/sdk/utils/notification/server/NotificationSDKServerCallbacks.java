// Stand-in for the unserved library com.vasco (push notification server SDK): only the members that this project calls.
package com.vasco.digipass.sdk.utils.notification.server;

import com.vasco.digipass.sdk.utils.notification.server.exceptions.NotificationSDKServerException;

/**
 * Told of the outcome of each notification once it was sent in the background.
 */
public interface NotificationSDKServerCallbacks {

    void onSendNotificationSuccess(int notificationTrackingId, String vascoNotificationId);

    void onSendNotificationError(int notificationTrackingId, String vascoNotificationId, NotificationSDKServerException e);
}
