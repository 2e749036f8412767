/*
 * Jackson-mapped QR code for a session exchange token, read from qr_code_content and exp; the
 * Lombok-generated getExpiration satisfies the inherited interface method.
 */
package com.taldezo.iam.factor.infrastructure.rest.airlock2fa.futurae.transfer.exchangetoken;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor(force = true)
@AllArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class FuturaeSessionExchangeTokenQrCode implements FuturaeExchangeTokenQrCode {

    @JsonProperty("qr_code_content")
    private String sessionExchangeTokenQrCode;

    @JsonProperty("exp")
    private long expiration;

    /**
     * Maps the interface's neutral getter name onto the session-specific field.
     */
    @Override
    public String getExchangeTokenQrCodeContent() {
        return sessionExchangeTokenQrCode;
    }
}
