/*
 * Immutable JSON body naming the session to abort and, optionally, its user; Lombok's @Value makes
 * both fields private and final and generates accessors.
 */
package com.taldezo.iam.factor.infrastructure.rest.airlock2fa.futurae.transfer;

import com.fasterxml.jackson.annotation.JsonProperty;

import jakarta.validation.constraints.NotNull;

import lombok.Value;

@Value
public class AbortAuthenticationRequest
{

    @JsonProperty("user_id")
    String userId;

    /**
     * Bean Validation rejects a null session id, but only when validation is run on this object.
     */
    @JsonProperty("session_id")
    @NotNull
    String sessionId;

}
