/*
 * Holds the JSON reply for an authentication request that was processed immediately; Jackson
 * builds it through the no-arg constructor and Lombok setters, and skips any field it does not
 * recognise.
 */
package com.taldezo.iam.factor.infrastructure.rest.airlock2fa.futurae.transfer;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import jakarta.annotation.Nullable;
import jakarta.validation.constraints.NotNull;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The response sent by the Futurae server when an authentication request has been processed immediately.
 */
@Data
@JsonIgnoreProperties(ignoreUnknown = true)
@NoArgsConstructor
public class FuturaeImmediateResponse {

    @NotNull
    @JsonProperty("result")
    private String result;

    @NotNull
    @JsonProperty("status")
    private String status;

    @NotNull
    @JsonProperty("status_msg")
    private String statusMessage;

    @Nullable
    @JsonProperty("device_id")
    private String deviceId;

}
