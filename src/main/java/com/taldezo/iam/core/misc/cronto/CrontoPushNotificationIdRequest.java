package com.taldezo.iam.core.misc.cronto;

import com.taldezo.iam.core.misc.impl.token.cronto.CrontoDeviceToken;

import lombok.Builder;
import lombok.NonNull;
import lombok.Value;

/**
 * Represents changes to push notification ids of tokens.
 */
@Value
@Builder
public class CrontoPushNotificationIdRequest {

  /**
   * Lombok rejects null for both fields with a NullPointerException on construction.
   */
  @NonNull
  CrontoDeviceToken device;
  @NonNull
  String pushNotificationId;

}
