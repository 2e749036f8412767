/*
 * Holds the JSON reply to an enrollment exchange-token request: Jackson builds it through the
 * no-args constructor and setters, filling lists of token URIs, universal links and QR codes.
 */
package com.taldezo.iam.factor.infrastructure.rest.airlock2fa.futurae.transfer.exchangetoken;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor(force = true)
@AllArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class FuturaeEnrollmentExchangeTokensResponse {

    @JsonProperty("enrollment_exchange_token_uris")
    private List<FuturaeEnrollmentExchangeTokenUri> enrollmentExchangeTokenUris;

    @JsonProperty("enrollment_exchange_token_universal_links")
    private List<FuturaeEnrollmentExchangeTokenUniversalLink> enrollmentExchangeTokenUniversalLinks;

    @JsonProperty("enrollment_exchange_token_qr_codes")
    private List<FuturaeEnrollmentExchangeTokenQrCode> enrollmentExchangeTokenQrCodes;
}
