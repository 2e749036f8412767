/*
 * Immutable response payload holding the Cronto cryptogram that activates a push device, plus an
 * optional secure channel challenge; Lombok @Value supplies getters and an all-arguments
 * constructor.
 */
package com.taldezo.iam.authentication.infrastructure.transfer.response;

import com.fasterxml.jackson.annotation.JsonTypeName;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.annotation.Nullable;
import jakarta.validation.constraints.NotNull;

import lombok.Value;

@JsonTypeName(CrontoPushActivationChallengeData.CRONTO_PUSH_ACTIVATION_CHALLENGE_TYPE)
@Value
public class CrontoPushActivationChallengeData {

    public static final String CRONTO_PUSH_ACTIVATION_CHALLENGE_TYPE = "authentication.cronto.push-device.activation-challenge";

    @NotNull
    @Schema(description = "Challenge image (cryptogram) in format \"image/png\" encoded into a base64 string.")
    String challengeImage;

    @Nullable
    @Schema(description = "The secure channel challenge (for use in app-to-app scenarios).")
    String secureChannelChallenge;
}
