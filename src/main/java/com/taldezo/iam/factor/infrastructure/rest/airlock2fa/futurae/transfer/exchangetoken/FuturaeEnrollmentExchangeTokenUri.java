/*
 * Holds an enrollment exchange token delivered as a URI, plus its expiry, read by Jackson with
 * unknown keys ignored. The interface getter returns the same string as the Lombok-generated
 * getter for the field.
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
public class FuturaeEnrollmentExchangeTokenUri implements FuturaeExchangeTokenUri {

    @JsonProperty("enrollment_exchange_token_uri")
    private String enrollmentExchangeTokenUri;

    /**
     * Stays 0 when the JSON has no exp key.
     */
    @JsonProperty("exp")
    private long expiration;

    @Override
    public String getExchangeTokenUri() {
        return enrollmentExchangeTokenUri;
    }
}
