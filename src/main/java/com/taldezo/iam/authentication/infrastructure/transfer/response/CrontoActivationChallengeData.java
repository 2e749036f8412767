/*
 * Mutable Cronto activation challenge payload with a base64 PNG image string and an optional
 * secure channel challenge, with Lombok @Data accessors and a no-argument constructor.
 */
package com.taldezo.iam.authentication.infrastructure.transfer.response;

import com.fasterxml.jackson.annotation.JsonTypeName;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.annotation.Nullable;
import jakarta.validation.constraints.NotNull;

import lombok.Data;

@Data
@JsonTypeName(CrontoActivationChallengeData.CRONTO_ACTIVATION_CHALLENGE_TYPE)
public
class CrontoActivationChallengeData {

    public static final String CRONTO_ACTIVATION_CHALLENGE_TYPE = "authentication.cronto.device.activation-challenge";

    @NotNull
    @Schema(description = "Challenge image (cryptogram) in format \"image/png\" encoded into a base64 string.")
    private String challengeImage;

    @Nullable
    @Schema(description = "The secure channel challenge (for use in app-to-app scenarios).")
    private String secureChannelChallenge;
}
