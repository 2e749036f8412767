/*
 * Immutable response payload returned when activating an Airlock 2FA device, offering two routes
 * to activation: a URL to open on the app device and a Base64 PNG QR code to scan, both required
 * under validation.
 */
package com.taldezo.iam.authentication.infrastructure.transfer.response;

import com.fasterxml.jackson.annotation.JsonTypeName;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.NotNull;

import lombok.Value;

@Value
@JsonTypeName(AuthenticationAirlock2FAActivationChallengeData.AIRLOCK_2FA_ACTIVATION_CHALLENGE_TYPE)
public final class AuthenticationAirlock2FAActivationChallengeData {
  public static final String AIRLOCK_2FA_ACTIVATION_CHALLENGE_TYPE = "authentication.airlock-2fa.activation.challenge";

  @NotNull
  @Schema(description = "The URL to trigger the activation on the Airlock 2FA app device.")
  private String appDeviceActivationUrl;

  @NotNull
  @Schema(description = "The base64 encoded PNG representing the QR code needed to activate the device.")
  private String activationQrCode;
}
