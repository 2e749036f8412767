/*
 * Request body for checking an offline QR code passcode within a session; Jackson writes each
 * field under its snake_case key, and the factor key always carries the same fixed value.
 */
package com.taldezo.iam.factor.infrastructure.rest.airlock2fa.futurae.transfer;

import com.fasterxml.jackson.annotation.JsonProperty;

import jakarta.validation.constraints.NotNull;

import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

@Getter
@EqualsAndHashCode
@ToString
@Builder
public final class OfflineQrCodeValidationRequest {

    @JsonProperty("user_id")
    private final String userId;

    /**
     * Final and initialized here, so no constructor can set or change it.
     */
    @JsonProperty("factor")
    @NotNull
    private final String factor = "qr_code";

    @JsonProperty("passcode")
    @NotNull
    private final String passcode;

    @JsonProperty("session_id")
    @NotNull
    private final String sessionId;

    /**
     * The user id has no NotNull rule and may be passed as null.
     */
    public OfflineQrCodeValidationRequest(String userId, @NotNull String passcode, @NotNull String sessionId) {
        this.userId = userId;
        this.passcode = passcode;
        this.sessionId = sessionId;
    }

}
