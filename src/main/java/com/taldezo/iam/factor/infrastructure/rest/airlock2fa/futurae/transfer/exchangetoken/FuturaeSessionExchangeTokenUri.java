package com.taldezo.iam.factor.infrastructure.rest.airlock2fa.futurae.transfer.exchangetoken;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * <p>
 * Futurae deep-link, which performs user session authentication when opened on the user's mobile device.
 * </p>
 *
 * @see FuturaeSessionExchangeTokenUniversalLink
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@Data
@AllArgsConstructor
@NoArgsConstructor
public class FuturaeSessionExchangeTokenUri implements FuturaeExchangeTokenUri {
    @JsonProperty(value = "session_exchange_token_uri")
    private String sessionExchangeTokenUri;
    /**
     * A missing "exp" deserializes to 0, because the field is a primitive long and is never null.
     */
    @JsonProperty(value = "exp")
    private long expiration;

    /**
     * Exposes the session deep link through the shared interface, so callers can treat it like any
     * other exchange token URI.
     */
    @Override
    public String getExchangeTokenUri() {
        return sessionExchangeTokenUri;
    }
}
