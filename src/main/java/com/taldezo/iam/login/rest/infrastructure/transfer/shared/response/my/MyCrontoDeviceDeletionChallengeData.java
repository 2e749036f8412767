/*
 * Response body holding the challenge a client must answer to deactivate a Cronto device: a
 * base64-encoded PNG cryptogram and an optional secure channel challenge. Lombok adds a builder
 * alongside the constructors and accessors, so either can create instances.
 */
package com.taldezo.iam.login.rest.infrastructure.transfer.shared.response.my;

import com.fasterxml.jackson.annotation.JsonTypeName;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.annotation.Nullable;
import jakarta.validation.constraints.NotNull;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@AllArgsConstructor
@NoArgsConstructor
@JsonTypeName(MyCrontoDeviceDeletionChallengeData.MY_CRONTO_DEVICE_DEACTIVATION_CHALLENGE_TYPE)
public class MyCrontoDeviceDeletionChallengeData {

  public static final String MY_CRONTO_DEVICE_DEACTIVATION_CHALLENGE_TYPE =
      "my.token.cronto.device.deactivation-challenge";

  @NotNull
  @Schema(
      description =
          "Challenge image (cryptogram) in format \"image/png\" encoded into a base64 string.")
  private String challengeImage;

  @Nullable
  @Schema(description = "The secure channel challenge (for use in app-to-app scenarios).")
  private String secureChannelChallenge;
}
