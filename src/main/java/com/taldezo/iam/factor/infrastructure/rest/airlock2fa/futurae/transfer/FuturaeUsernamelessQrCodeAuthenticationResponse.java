/*
 * Carries the JSON answer to a usernameless QR code authentication: Jackson fills it through the
 * public no-argument constructor and skips unknown keys, and equality also compares the fields
 * inherited from the session-based response.
 */
package com.taldezo.iam.factor.infrastructure.rest.airlock2fa.futurae.transfer;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import jakarta.validation.constraints.NotNull;

import lombok.AccessLevel;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

@JsonIgnoreProperties(ignoreUnknown = true)
@Data
@EqualsAndHashCode(callSuper = true)
@NoArgsConstructor(access = AccessLevel.PUBLIC)
public final class FuturaeUsernamelessQrCodeAuthenticationResponse extends FuturaeSessionBasedAuthenticationResponse {

    /**
     * Read from the qrcode_data_uri key; the NotNull rule only takes effect when the object is run
     * through bean validation.
     */
    @NotNull
    @JsonProperty("qrcode_data_uri")
    private String qrCodeDataUri;
}
