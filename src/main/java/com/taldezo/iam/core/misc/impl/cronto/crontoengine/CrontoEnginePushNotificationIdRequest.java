package com.taldezo.iam.core.misc.impl.cronto.crontoengine;

import lombok.Builder;
import lombok.NonNull;
import lombok.Value;

/**
 * Value object for the mandatory information for a Cronto Push Notification Id send request.
 */
@Builder
@Value
public class CrontoEnginePushNotificationIdRequest {

  /**
   * Lombok makes build() throw NullPointerException if either field is unset or null.
   */
  @NonNull
  String pushNotificationId;
  @NonNull
  CrontoEngineDeviceId deviceId;

}
