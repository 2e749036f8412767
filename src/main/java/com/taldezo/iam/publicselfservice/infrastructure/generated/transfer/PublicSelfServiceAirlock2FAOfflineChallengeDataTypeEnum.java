/*
 * Single-constant enum holding the JSON:API type string for the Airlock 2FA offline challenge
 * resource, returned by toString.
 */
package com.taldezo.iam.publicselfservice.infrastructure.generated.transfer;

@SuppressWarnings("UnusedVariable")
public enum PublicSelfServiceAirlock2FAOfflineChallengeDataTypeEnum {
  TYPE("public-self-service.airlock-2fa.challenge");

  private final String type;

  PublicSelfServiceAirlock2FAOfflineChallengeDataTypeEnum(String type) {
    this.type = type;
  }

  @Override
  public String toString() {
    return type;
  }
}
