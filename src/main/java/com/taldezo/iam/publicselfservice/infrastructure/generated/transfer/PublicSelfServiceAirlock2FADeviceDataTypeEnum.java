/*
 * Single-constant enum holding the Airlock 2FA device resource type string, which toString
 * returns.
 */
package com.taldezo.iam.publicselfservice.infrastructure.generated.transfer;

@SuppressWarnings("UnusedVariable")
public enum PublicSelfServiceAirlock2FADeviceDataTypeEnum {
  TYPE("public-self-service.airlock-2fa.device");

  private final String type;

  PublicSelfServiceAirlock2FADeviceDataTypeEnum(String type) {
    this.type = type;
  }

  @Override
  public String toString() {
    return type;
  }
}
