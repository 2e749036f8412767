package com.taldezo.iam.core.misc.impl.token.cronto;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.experimental.FieldDefaults;

/**
 * Enum representing the states of the cronto push notifications.
 *
 * <ul>
 * <li><b>disallowed</b> push notification is currently disallowed. This means the device should not receive any
 * notifications</li>
 * <li><b>push id not set</b> push notification is currently allowed but the push id is not set. This means that the push
 * notification will not be sent.</li>
 * <li><b>enabled</b>push notification is allowed and the push id is set. This means that the push notification will be
 * sent</li>
 * </ul>
 */
@Getter
@FieldDefaults( level = AccessLevel.PRIVATE, makeFinal = true )
@AllArgsConstructor
public enum CrontoPushNotificationStatus
{
     DISALLOWED ( "disallowed" ),
     PUSH_ID_NOT_SET ( "push-id-not-set" ),
     ENABLED ( "enabled" );

     /**
      * The lower-case, hyphenated text of each constant, exposed through the generated getter.
      */
     private final String status;

     /**
      * Determines the push notification status based on the given parameters
      *
      * @param isPushNotificationAllowed
      *     designates whether the user is allowed to receive push notification
      * @param isPushNotificationIdPresent
      *     designates whether the push id is present
      * @return resulting status
      */
     public static CrontoPushNotificationStatus determineStatus ( boolean isPushNotificationAllowed,
          boolean isPushNotificationIdPresent )
     {
          // The order of checks matters: a disallowed device reports DISALLOWED even when a push
          // ID is present. For example, (false, true) gives DISALLOWED, (true, false) gives
          // PUSH_ID_NOT_SET, and only (true, true) gives ENABLED.
          if ( !isPushNotificationAllowed ) return DISALLOWED;
          if ( !isPushNotificationIdPresent ) return PUSH_ID_NOT_SET;
          return ENABLED;
     }
}
