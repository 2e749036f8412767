/*
 * Immutable response payload naming one Airlock 2FA device and its platform; Lombok @Value makes
 * both fields private final with getters and an all-args constructor.
 */
package com.taldezo.iam.authentication.infrastructure.transfer.response;

import com.fasterxml.jackson.annotation.JsonTypeName;

import jakarta.validation.constraints.NotNull;

import lombok.Value;

@Value
@JsonTypeName(Airlock2FADeviceData.AIRLOCK_2FA_DEVICE_TYPE)
public final class Airlock2FADeviceData {
  public static final String AIRLOCK_2FA_DEVICE_TYPE = "authentication.airlock-2fa.device";

  @NotNull
  private String displayName;

  @NotNull
  private DeviceTypeData deviceType;

  public enum DeviceTypeData {
    ANDROID, IOS, HARDWARE
  }
}
