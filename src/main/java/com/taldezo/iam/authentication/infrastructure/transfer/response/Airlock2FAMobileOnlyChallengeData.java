/*
 * Immutable response payload for the mobile-only Airlock 2FA flow, holding just the authentication
 * URI that the client app opens; Lombok @Value gives one final field, its getter and a
 * one-argument constructor.
 */
package com.taldezo.iam.authentication.infrastructure.transfer.response;

import com.fasterxml.jackson.annotation.JsonTypeName;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.NotNull;

import lombok.Value;

@Value
@JsonTypeName(Airlock2FAMobileOnlyChallengeData.AIRLOCK_2FA_MOBILE_ONLY_CHALLENGE_TYPE)
public class Airlock2FAMobileOnlyChallengeData {

  public static final String AIRLOCK_2FA_MOBILE_ONLY_CHALLENGE_TYPE = "authentication.airlock-2fa.mobile-only.challenge";

  /**
   * The constraint is checked only where Bean Validation runs on the object.
   */
  @NotNull
  @Schema(
      description = "URI that contains the challenge to be used by the authenticating mobile app to perform the authentication. " +
          "In scenarios where the authentication is performed by a dedicated authentication app, such as the Airlock 2FA app, " +
          "the URI can also be used to perform the switch from the initiating app to the authentication app.")
  private String authUri;
}
