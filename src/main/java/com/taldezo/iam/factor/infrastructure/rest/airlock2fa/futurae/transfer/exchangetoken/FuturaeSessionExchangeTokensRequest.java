package com.taldezo.iam.factor.infrastructure.rest.airlock2fa.futurae.transfer.exchangetoken;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import jakarta.annotation.Nullable;

import lombok.Data;

/**
 * Request to get a mobile authentication session creation deep link.
 */
@Data
@JsonInclude(JsonInclude.Include.NON_NULL)
public final class FuturaeSessionExchangeTokensRequest {
    /**
     * Futurae user ID.
     */
    @JsonProperty(value = "user_id")
    private final String userId;

    /**
     * Futurae authentication session ID.
     */
    @JsonProperty(value = "session_id")
    private final String sessionId;

    /**
     * Lifetime of the exchange token in seconds.
     */
    @JsonProperty(value = "exchange_token_lifetime_seconds")
    private final int exchangeTokenLifetimeSeconds;

    /**
     * Total number of exchange tokens to be populated to the response.
     */
    @JsonProperty(value = "total_exchange_tokens")
    private final int totalExchangeTokens;

    /**
     * Optional URI schema for the session exchange token URIs
     * ({@link FuturaeSessionExchangeTokensResponse#getSessionExchangeTokenUris()}).
     */
    @Nullable
    @JsonProperty(value = "uri_schema")
    private final String uriSchema;

    /**
     * Optional associated domain for the session exchange token universal links
     * ({@link FuturaeSessionExchangeTokensResponse#getSessionExchangeTokenUniversalLinks()}).
     */
    @Nullable
    @JsonProperty(value = "associated_domain")
    private final String associatedDomain;
}
