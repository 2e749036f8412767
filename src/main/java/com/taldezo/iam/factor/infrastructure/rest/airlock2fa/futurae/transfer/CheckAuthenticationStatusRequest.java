/*
 * Request body asking for an authentication session's status, with snake_case JSON names and null
 * fields left out.
 */
package com.taldezo.iam.factor.infrastructure.rest.airlock2fa.futurae.transfer;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import jakarta.annotation.Nullable;

import lombok.Value;

@Value
@JsonInclude(JsonInclude.Include.NON_NULL)
public class CheckAuthenticationStatusRequest {
    @JsonProperty("user_id")
    @Nullable
    String userId;

    @JsonProperty("session_id")
    String sessionId;

    /**
     * No constructor sets this initialized final field, so it is always sent as false.
     */
    @JsonProperty("final_result")
    boolean finalResult = false;

    /**
     * Leaves userId null, so user_id is dropped from the JSON.
     */
    public CheckAuthenticationStatusRequest(String sessionId) {
        this(null, sessionId);
    }

    public CheckAuthenticationStatusRequest(@Nullable String userId, String sessionId) {
        this.userId = userId;
        this.sessionId = sessionId;
    }
}
