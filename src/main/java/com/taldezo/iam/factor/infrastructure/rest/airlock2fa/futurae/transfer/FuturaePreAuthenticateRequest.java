/*
 * Immutable pre-authentication request body that serializes the user ID as user_id.
 */
package com.taldezo.iam.factor.infrastructure.rest.airlock2fa.futurae.transfer;

import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Value;

@Value
public class FuturaePreAuthenticateRequest {

    @JsonProperty("user_id")
    String userId;
}
