/*
 * Single-constant enum holding the JSON:API type string for the Airlock 2FA mobile-only challenge
 * resource, returned by toString.
 */
package com.taldezo.iam.publicselfservice.infrastructure.generated.transfer;

@SuppressWarnings("UnusedVariable")
public enum PublicSelfServiceAirlock2FAMobileOnlyChallengeDataTypeEnum {
  TYPE("public-self-service.airlock-2fa.mobile-only.challenge");

  private final String type;

  PublicSelfServiceAirlock2FAMobileOnlyChallengeDataTypeEnum(String type) {
    this.type = type;
  }

  @Override
  public String toString() {
    return type;
  }
}
