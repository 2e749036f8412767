/*
 * Immutable response attributes carrying the current display name of an Airlock 2FA device when
 * that device is edited; Lombok @Value generates the final field, its getter and constructor, and
 * the constant supplies the Jackson type name.
 */
package com.taldezo.iam.authentication.infrastructure.transfer.response;

import com.fasterxml.jackson.annotation.JsonTypeName;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.NotNull;

import lombok.Value;

@Value
@JsonTypeName(Airlock2FADeviceEditAuthResponseAttributesData.AIRLOCK_2FA_DEVICE_EDIT_AUTH_TYPE)
public class Airlock2FADeviceEditAuthResponseAttributesData {

  public static final String JSON_API_ID_DESCRIPTION = "The Airlock 2FA device ID";

  public static final String AIRLOCK_2FA_DEVICE_EDIT_AUTH_TYPE = "authentication.airlock-2fa.device.data";

  @NotNull
  @Schema(description = "Current value of display name.")
  private String displayName;
}
