/*
 * Immutable JSON body for an enrollment exchange-token request; Jackson writes each field under
 * its snake_case name and leaves out any field that is null.
 */
package com.taldezo.iam.factor.infrastructure.rest.airlock2fa.futurae.transfer.exchangetoken;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import jakarta.annotation.Nullable;

import lombok.Value;

@Value
@JsonInclude(JsonInclude.Include.NON_NULL)
public class FuturaeEnrollmentExchangeTokensRequest {

    @JsonProperty("user_id")
    String userId;

    @JsonProperty("activation_code_short")
    String activationCodeShort;

    /**
     * Primitive ints can never be null, so NON_NULL never omits them; an unset lifetime or token
     * count is sent as 0.
     */
    @JsonProperty("exchange_token_lifetime_seconds")
    int exchangeTokenLifetimeSeconds;

    @JsonProperty("total_exchange_tokens")
    int totalExchangeTokens;

    @JsonProperty("uri_schema")
    @Nullable
    String uriSchema;

    @JsonProperty("associated_domain")
    @Nullable
    String associatedDomain;

}
