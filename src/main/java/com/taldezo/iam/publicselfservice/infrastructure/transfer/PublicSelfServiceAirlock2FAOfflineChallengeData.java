/*
 * Immutable offline Airlock 2FA challenge that carries only a base64 PNG image for the user to
 * scan, validated as non-null.
 */
package com.taldezo.iam.publicselfservice.infrastructure.transfer;

import com.fasterxml.jackson.annotation.JsonTypeName;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.NotNull;

import lombok.Value;

@Value
@JsonTypeName(PublicSelfServiceAirlock2FAOfflineChallengeData.PASSWORD_RESET_AIRLOCK_2FA_CHALLENGE_TYPE)
public class PublicSelfServiceAirlock2FAOfflineChallengeData {
    /**
     * Type id Jackson writes for this class when its base type enables polymorphic typing.
     */
    public static final String PASSWORD_RESET_AIRLOCK_2FA_CHALLENGE_TYPE = "public-self-service.airlock-2fa.challenge";

    @NotNull
    @Schema(description = "Challenge image in format \"image/png\" encoded into a base64 string.")
    String challengeImage;
}
