package com.taldezo.iam.core.misc.cronto;

import com.taldezo.iam.core.misc.impl.cronto.pushnotification.PushNotification;
import com.taldezo.iam.core.misc.impl.token.cronto.CrontoDeviceToken;

/**
 * Interface for a means to send push notifications.
 */
public interface CrontoPushNotificationSender {

  /**
   * Sends a push notification
   *
   * @param device the device to send to
   * @param pushNotification the notification to be send
   * @return true, if sending was successful, false otherwise
   */
  boolean sendPushNotification(final CrontoDeviceToken device,
      final PushNotification pushNotification);

}
