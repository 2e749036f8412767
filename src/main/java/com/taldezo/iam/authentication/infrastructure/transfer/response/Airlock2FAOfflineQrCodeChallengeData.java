/*
 * Mutable response payload holding an offline QR-code challenge as a Base64 PNG string; unlike its
 * @Value siblings it uses @Data with a no-args constructor, so it is created empty and filled
 * through the generated setter.
 */
package com.taldezo.iam.authentication.infrastructure.transfer.response;

import com.fasterxml.jackson.annotation.JsonTypeName;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.NotNull;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@JsonTypeName(Airlock2FAOfflineQrCodeChallengeData.AIRLOCK_2FA_OFFLINE_QR_CODE_CHALLENGE_TYPE)
public final class Airlock2FAOfflineQrCodeChallengeData {
  public static final String AIRLOCK_2FA_OFFLINE_QR_CODE_CHALLENGE_TYPE = "authentication.airlock-2fa.offline-qr-code.challenge";

  @NotNull
  @Schema(description = "Base64-encoded PNG image of a QR code.")
  private String challengeImage;
}
