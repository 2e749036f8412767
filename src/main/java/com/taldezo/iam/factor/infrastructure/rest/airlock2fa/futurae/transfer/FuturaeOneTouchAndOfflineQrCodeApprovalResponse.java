package com.taldezo.iam.factor.infrastructure.rest.airlock2fa.futurae.transfer;

import com.fasterxml.jackson.annotation.JsonProperty;

import jakarta.validation.constraints.NotNull;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * The response sent by the Futurae server for One Touch authentication with an offline QR code fallback.
 */
@Getter
@Setter
@ToString
@EqualsAndHashCode(callSuper = true)
@NoArgsConstructor
public final class FuturaeOneTouchAndOfflineQrCodeApprovalResponse extends FuturaeOneTouchAuthenticationResponse {

    /**
     * These fields are added to the inherited One Touch fields. They describe the separate offline
     * QR code session.
     */
    @NotNull
    @JsonProperty("fallback_session_id")
    private String fallbackSessionId;

    /**
     * The key has a fallback_ prefix, distinct from the plain qrcode_url key in other responses.
     */
    @NotNull
    @JsonProperty("fallback_qrcode_url")
    private String fallbackQrCodeUrl;

}
