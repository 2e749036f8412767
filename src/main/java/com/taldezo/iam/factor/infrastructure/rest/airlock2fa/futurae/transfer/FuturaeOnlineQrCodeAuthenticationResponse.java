/*
 * Response to an online QR code authentication, with the QR code and mobile-link fields added to
 * the session-based response. Unknown JSON properties are ignored.
 */
package com.taldezo.iam.factor.infrastructure.rest.airlock2fa.futurae.transfer;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import jakarta.validation.constraints.NotNull;

import lombok.Data;
import lombok.EqualsAndHashCode;

@EqualsAndHashCode(callSuper = true)
@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public final class FuturaeOnlineQrCodeAuthenticationResponse extends FuturaeSessionBasedAuthenticationResponse {

    @NotNull
    @JsonProperty("qrcode_url")
    private String qrCodeUrl;

    @NotNull
    @JsonProperty("qrcode_data_uri")
    private String qrCodeDataUri;

    @NotNull
    @JsonProperty("mobile_auth_uri")
    private String mobileAuthUri;

    /**
     * Lombok names the accessors after the field as written, getMobileAuthUniveralLink, while the
     * JSON key is mobile_auth_universal_link.
     */
    @NotNull
    @JsonProperty("mobile_auth_universal_link")
    private String mobileAuthUniveralLink;

}
