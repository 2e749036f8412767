/*
 * Immutable device-token challenge: the alphanumeric string to answer and the instant after which
 * it is no longer accepted.
 */
package com.taldezo.iam.publicselfservice.infrastructure.transfer;

import com.fasterxml.jackson.annotation.JsonTypeName;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.annotation.Nonnull;

import java.util.Date;

import lombok.Value;

@Value
@JsonTypeName(PublicSelfServiceDeviceTokenChallengeData.DEVICE_TOKEN_CHALLENGE_TYPE)
public class PublicSelfServiceDeviceTokenChallengeData {
    public static final String DEVICE_TOKEN_CHALLENGE_TYPE = "public-self-service.device-token.challenge";

    @Nonnull
    @Schema(description = "Alphanumeric challenge string.")
    String challenge;

    @Nonnull
    @Schema(description = "The challenge can be verified up to this point in time, it will no longer be accepted afterwards.")
    Date validTo;
}
