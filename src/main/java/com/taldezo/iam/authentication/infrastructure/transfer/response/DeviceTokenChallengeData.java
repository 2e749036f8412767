/*
 * Immutable response payload carrying an alphanumeric device-token challenge and the instant after
 * which it is no longer accepted.
 */
package com.taldezo.iam.authentication.infrastructure.transfer.response;

import com.fasterxml.jackson.annotation.JsonTypeName;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.NotNull;

import java.util.Date;

import lombok.Value;

@JsonTypeName(DeviceTokenChallengeData.DEVICE_TOKEN_CHALLENGE_TYPE)
@Value
public class DeviceTokenChallengeData {

    public static final String DEVICE_TOKEN_CHALLENGE_TYPE = "authentication.device-token.challenge";

    /**
     * With no builder, construct it through the all-arguments constructor in field order:
     * challenge, then validTo.
     */
    @NotNull
    @Schema(description = "Alphanumeric challenge string.")
    String challenge;

    @NotNull
    @Schema(description = "The challenge can be verified up to this point in time, it will no longer be accepted afterwards.")
    Date validTo;
}
