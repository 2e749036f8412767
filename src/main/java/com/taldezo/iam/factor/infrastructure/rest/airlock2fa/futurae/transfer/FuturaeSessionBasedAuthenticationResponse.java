package com.taldezo.iam.factor.infrastructure.rest.airlock2fa.futurae.transfer;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import jakarta.validation.constraints.NotNull;

import lombok.Data;

/**
 * Relevant transfer model object for session-based authentication.
 *
 * <p>Field names have been adjusted to our naming convention.
 */
@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class FuturaeSessionBasedAuthenticationResponse {

    /**
     * Only session_id is read and other keys are ignored; a missing session_id leaves null.
     */
    @NotNull
    @JsonProperty("session_id")
    private String sessionId;
}
