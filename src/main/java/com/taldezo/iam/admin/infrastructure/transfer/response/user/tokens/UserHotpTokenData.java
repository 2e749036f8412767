/*
 * Response payload for an event-based OATH one-time-password token, carrying its event counter and
 * an optional shared secret.
 */
package com.taldezo.iam.admin.infrastructure.transfer.response.user.tokens;

import com.fasterxml.jackson.annotation.JsonTypeName;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.annotation.Nullable;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@JsonTypeName(UserHotpTokenData.OATH_OTP_TOKEN_EVENT_BASED_TYPE)
@NoArgsConstructor
public class UserHotpTokenData {
    public static final String OATH_OTP_TOKEN_EVENT_BASED_TYPE = "user.token.oath.hotp";

    /**
     * Primitive long, so the counter can never be null and starts at 0 on a new instance.
     */
    @Schema(description = "The event counter.")
    private long eventCounter;

    @Schema(description = "The shared secret (optional).")
    @Nullable
    private UserOathOtpTokenSecretData secret;

}
