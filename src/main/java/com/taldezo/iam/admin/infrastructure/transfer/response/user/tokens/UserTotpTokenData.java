/*
 * Response payload for a time-based OATH OTP token: its clock offset and, when present, the nested
 * shared secret.
 */
package com.taldezo.iam.admin.infrastructure.transfer.response.user.tokens;

import com.fasterxml.jackson.annotation.JsonTypeName;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.annotation.Nullable;

import lombok.Data;

@JsonTypeName(UserTotpTokenData.OATH_OTP_TOKEN_TIME_BASED_TYPE)
@Data
public class UserTotpTokenData {
    public static final String OATH_OTP_TOKEN_TIME_BASED_TYPE = "user.token.oath.totp";

    /**
     * Counted in 30-second steps, so an offset of 2 means 60 seconds; as a primitive long it
     * defaults to 0.
     */
    @Schema(description = "The time offset in 30s units.")
    private long timeOffset;

    @Schema(description = "The shared secret (optional).")
    private @Nullable UserOathOtpTokenSecretData secret;
}
