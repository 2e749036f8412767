/*
 * Response body describing a Cronto device once its activation has completed: its display ID,
 * label, activation and usage timestamps, enabled flag, push-notification state and platform type.
 * Lombok generates the accessors, equals/hashCode and both constructors, and the Jackson type name
 * links the payload to the constant below. Unlike the general device record, label, activationDate
 * and platformType are @NotNull here, alongside displayId.
 */
package com.taldezo.iam.login.rest.infrastructure.transfer.shared.response.my;

import com.fasterxml.jackson.annotation.JsonTypeName;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.NotNull;

import java.util.Date;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

@EqualsAndHashCode
@Data
@AllArgsConstructor
@NoArgsConstructor
@JsonTypeName(MyCrontoDeviceActivationCompletedData.MY_CRONTO_DEVICE_ACTIVATION_COMPLETED_TYPE)
public class MyCrontoDeviceActivationCompletedData {

  /**
   * Jackson type id for this payload; it differs from the plain device and deactivation-challenge
   * ids, so each response shape stays distinguishable.
   */
  public static final String MY_CRONTO_DEVICE_ACTIVATION_COMPLETED_TYPE =
      "my.token.cronto.device.activation-completed";

  @NotNull
  @Schema(description = "The device ID to be displayed.")
  private String displayId;

  @NotNull
  @Schema(description = "The custom label assigned to this device.")
  private String label;

  @NotNull
  @Schema(description = "Timestamp indicating when the device has been activated.")
  private Date activationDate;

  @Schema(description = "Timestamp of the first time this device was used.")
  private Date firstUsageDate;

  @Schema(description = "Timestamp of the most recent time this device was used.")
  private Date lastUsageDate;

  /**
   * A primitive, so an instance built with the no-args constructor reports false until it is set,
   * and the value is never null.
   */
  @Schema(description = "If this device is currently enabled.")
  private boolean enabled;

  @Schema(description = "Information about the push notification state of this device.")
  private MyCrontoDevicePushNotificationState pushNotificationState;

  @NotNull
  @Schema(
      description =
          "The platform type of this device, which can be 'device', 'ios', 'android', 'windows', 'blackberry', 'rooted-ios' or 'rooted-android'.")
  private String platformType;
}
