/*
 * Response transfer object for one activated Cronto device, holding its identity, platform,
 * enabled and push-notification state, and usage history. Lombok makes the fields private and
 * generates accessors, and the type constant supplies the Jackson type name.
 */
package com.taldezo.iam.admin.infrastructure.transfer.response.user.tokens;

import com.fasterxml.jackson.annotation.JsonTypeName;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.NotNull;

import java.util.Date;

import lombok.AccessLevel;
import lombok.Data;
import lombok.experimental.FieldDefaults;

@FieldDefaults(level = AccessLevel.PRIVATE)
@Data
@JsonTypeName(CrontoDeviceData.CRONTO_DEVICE_TYPE)
public class CrontoDeviceData {

  public static final String CRONTO_DEVICE_TYPE = "user.token.cronto.device";

  @NotNull
  @Schema(description = "The device ID to be displayed.")
  String displayId;

  @Schema(description = "The custom label assigned to this device.")
  String label;

  @NotNull
  @Schema(description = "The platform type of this device.")
  String platform;

  /**
   * This is a primitive boolean, so an unset value reads as false.
   */
  @NotNull
  @Schema(description = "If this device is currently enabled.")
  boolean enabled;

  @NotNull
  @Schema(description = "Status of push notifications for this device.")
  String pushNotificationsStatus;

  @NotNull
  @Schema(description = "The activation date of this device.")
  Date activationDate;

  @Schema(description = "Timestamp of the first time this device was used.")
  Date firstUsage;

  @Schema(description = "Timestamp of the most recent time this device was used.")
  Date lastUsage;

  @NotNull
  @Schema(description = "The total number of times this device was used.")
  int numberOfUsages;

}
