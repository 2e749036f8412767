/*
 * Response body for a Cronto device in general. It has the same fields as the activation-completed
 * record, but only displayId is @NotNull, so label, dates, push state and platform type may be
 * null. Lombok supplies the accessors, equals/hashCode and both constructors. The all-args
 * constructor takes its parameters in the order the fields are declared below, so reordering
 * fields changes its signature.
 */
package com.taldezo.iam.login.rest.infrastructure.transfer.shared.response.my;

import com.fasterxml.jackson.annotation.JsonTypeName;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.NotNull;

import java.util.Date;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@JsonTypeName(MyCrontoDeviceData.MY_CRONTO_TOKEN_DEVICE_TYPE)
@AllArgsConstructor
@NoArgsConstructor
public class MyCrontoDeviceData {

  /**
   * Jackson type id for this payload, kept distinct from the activation-completed id so the two
   * shapes can be told apart.
   */
  public static final String MY_CRONTO_TOKEN_DEVICE_TYPE = "my.token.cronto.device";

  @NotNull
  @Schema(description = "The device ID to be displayed.")
  private String displayId;

  @Schema(description = "The custom label assigned to this device.")
  private String label;

  @Schema(description = "Timestamp indicating when the device has been activated.")
  private Date activationDate;

  @Schema(description = "Timestamp of the first time this device was used.")
  private Date firstUsageDate;

  @Schema(description = "Timestamp of the most recent time this device was used.")
  private Date lastUsageDate;

  @Schema(description = "If this device is currently enabled.")
  private boolean enabled;

  @Schema(description = "Information about the push notification state of this device.")
  private MyCrontoDevicePushNotificationState pushNotificationState;

  @Schema(
      description =
          "The platform type of this device, which can be 'device', 'ios', 'android', 'windows', 'blackberry', 'rooted-ios' or 'rooted-android'.")
  private String platformType;
}
