package com.taldezo.iam.factor.infrastructure.rest.airlock2fa.futurae.transfer;

import com.fasterxml.jackson.annotation.JsonProperty;

import jakarta.validation.constraints.NotNull;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * The response sent by the Futurae server when authenticating with QRCode Authentication, where QR code displayed is the
 * authentication token.
 */
@Getter
@Setter
@ToString
@EqualsAndHashCode(callSuper = true)
@NoArgsConstructor
public final class FuturaeOfflineQrCodeApprovalResponse extends FuturaeSessionBasedAuthenticationResponse {

    /**
     * Same key as the authentication response, but without ignoreUnknown, so unexpected extra keys
     * rely on ObjectMapper settings.
     */
    @NotNull
    @JsonProperty("qrcode_url")
    private String qrCodeUrl;

}
