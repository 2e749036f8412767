/*
 * Holds the status answer, keeping only the result and device_id keys and ignoring all others,
 * with a builder for creating instances in code.
 */
package com.taldezo.iam.factor.infrastructure.rest.airlock2fa.futurae.transfer;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Null;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@AllArgsConstructor
@Builder
@NoArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class FuturaeAuthApiEnrollmentStatusResponse {

    @NotNull
    @JsonProperty("result")
    private String result;
    @Null
    @JsonProperty("device_id")
    private String deviceId;

}
