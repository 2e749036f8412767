/*
 * Holds an enrollment exchange token delivered as QR code content, together with its expiry, read
 * from JSON that may carry extra keys. It hands the content out through the shared QR code
 * interface.
 */
package com.taldezo.iam.factor.infrastructure.rest.airlock2fa.futurae.transfer.exchangetoken;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@JsonIgnoreProperties(ignoreUnknown = true)
@Data()
@AllArgsConstructor(access = AccessLevel.PUBLIC)
@NoArgsConstructor(access = AccessLevel.PUBLIC)
public class FuturaeEnrollmentExchangeTokenQrCode implements FuturaeExchangeTokenQrCode {

    @JsonProperty("qr_code_content")
    private String enrollmentExchangeTokenQrCode;

    /**
     * Primitive long, so a missing exp key leaves it at 0.
     */
    @JsonProperty("exp")
    private long expiration;

    @Override
    public String getExchangeTokenQrCodeContent() {
        return enrollmentExchangeTokenQrCode;
    }
}
