/*
 * Holds an enrollment exchange token delivered as a universal link, plus its expiry. Jackson maps
 * the snake_case keys and skips unknown ones, and callers reach the link through the interface
 * getter instead of the Lombok one.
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
public class FuturaeEnrollmentExchangeTokenUniversalLink implements FuturaeExchangeTokenUniversalLink {

    @JsonProperty("enrollment_exchange_token_universal_link")
    private String enrollmentExchangeTokenUniversalLink;

    /**
     * A missing exp key leaves this primitive at 0.
     */
    @JsonProperty("exp")
    private long expiration;

    @Override
    public String getExchangeTokenUniversalLink() {
        return enrollmentExchangeTokenUniversalLink;
    }
}
