/*
 * Jackson-mapped universal link for a session exchange token, read from
 * session_exchange_token_universal_link and exp; the Lombok getter for expiration fulfils the
 * inherited contract.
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
public class FuturaeSessionExchangeTokenUniversalLink implements FuturaeExchangeTokenUniversalLink {

    @JsonProperty("session_exchange_token_universal_link")
    private String sessionExchangeTokenUniversalLink;

    /**
     * A reply without exp leaves this primitive at 0 rather than null.
     */
    @JsonProperty("exp")
    private long expiration;

    @Override
    public String getExchangeTokenUniversalLink() {
        return sessionExchangeTokenUniversalLink;
    }
}
