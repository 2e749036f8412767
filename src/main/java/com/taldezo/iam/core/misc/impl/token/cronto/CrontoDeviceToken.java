package com.taldezo.iam.core.misc.impl.token.cronto;

import com.taldezo.iam.base.misc.log.LogUtil;
import com.taldezo.iam.common.api.domain.model.cronto.CrontoDeviceId;
import com.taldezo.iam.core.misc.cronto.CrontoHandler;

import jakarta.annotation.Nullable;

import java.util.Optional;

import org.apache.commons.lang3.StringUtils;

/**
 * CrontoDeviceTokens represent individual devices owned and assigned to a particular user.
 */
public interface CrontoDeviceToken extends CrontoToken
{
     /**
      * @return the {@link CrontoDeviceId}
      */
     CrontoDeviceId getDeviceId ();

     /**
      * @return the {@link CrontoDeviceId} to be used for display, depending on the underlying {@link #getDeviceId()
      *         device ID}
      */
     String getDeviceIdForDisplay ();

     /**
      * @return the (optional) platform type of the Cronto device token
      */
     Optional<CrontoHandler.PlatformType> getPlatformType ();

     /**
      * @return the boolean indication whether the Cronto device token is a hardware token or software token
      */
     boolean isHardwareDevice ();

     /**
      * @return the custom name or nickname of the Cronto device
      */
     @Nullable
     String getCustomName ();

     /**
      * @param customName
      *     the custom name or nickname to set
      */
     void setCustomName ( String customName );

     /**
      * @return the ID used for sending Push Notifications
      */
     Optional<String> getPushNotificationId ();

     /**
      * @param pushNotificationId
      *     the push notification ID to set for sending notifications
      */
     void setPushNotificationId ( String pushNotificationId );

     /**
      * updates the token usages when push activation is skipped
      */
     void updateUsagesWhenPushActivationSkipped ();

     /**
      * @return the number of usages of the token since push activation was skipped or deactivated
      */
     int getUsagesSincePushActivationSkipped ();

     /**
      * @return <code>true</code> if device has allowed push notifications
      */
     boolean isPushNotificationAllowed ();

     /**
      * allows push notifications for this device
      */
     void allowPushNotification ();

     /**
      * disallows push notifications for this device
      */
     void disallowPushNotification ();

     /**
      * @return <code>true</code> if push notification is possible
      */
     boolean canReceivePushNotification ();

     /**
      * Calculates the push notification status based on data contained in the Cronto device token
      *
      * @return the {@link CrontoPushNotificationStatus push notification status} based on values in the Cronto device
      *         token
      */
     CrontoPushNotificationStatus getPushNotificationStatus ();

     /**
      * @return the information of this device (custom name, deviceID and platform type). This is meant to be used for
      *         logging.
      */
     default String getDeviceInformation ()
     {
          // Example: with no custom name and no platform type, the result is just "device with ID
          // " followed by the quoted display ID.
          var sb = new StringBuilder ( "device " );
          // A blank custom name is left out entirely, so the text never contains an empty quoted
          // name. getCustomName is called twice, so it should return the same value both times.
          if ( StringUtils.isNotBlank ( getCustomName () ) )
               sb.append ( LogUtil.quote ( getCustomName () ) ).append ( " " );
          sb.append ( "with ID " ).append ( LogUtil.quote ( getDeviceIdForDisplay () ) );
          // The platform part is appended only when a platform type is present, which keeps log
          // lines for devices without one free of an empty bracket pair. getPlatformType is called
          // twice here, so it must give the same result on each call.
          if ( getPlatformType ().isPresent () ) sb.append ( " (" ).append ( getPlatformType ().get () ).append ( ")" );
          return sb.toString ();
     }
}
