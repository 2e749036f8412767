/*
 * Response to an online QR code approval that adds the QR code image URL, data URI, mobile
 * authentication URI and universal link to the session-based response.
 */
package com.taldezo.iam.factor.infrastructure.rest.airlock2fa.futurae.transfer;

import com.fasterxml.jackson.annotation.JsonProperty;

import jakarta.validation.constraints.NotNull;

import lombok.Data;
import lombok.EqualsAndHashCode;

@EqualsAndHashCode(callSuper = true)
@Data
public final class FuturaeOnlineQrCodeApprovalResponse extends FuturaeSessionBasedAuthenticationResponse {

    @NotNull
    @JsonProperty("qrcode_url")
    private String qrCodeUrl;

    @NotNull
    @JsonProperty("qrcode_data_uri")
    private String qrCodeDataUri;

    @NotNull
    @JsonProperty("mobile_auth_uri")
    private String mobileAuthUri;

    @NotNull
    @JsonProperty("mobile_auth_universal_link")
    private String mobileAuthUniversalLink;

}
