package com.taldezo.iam.factor.infrastructure.rest.airlock2fa.futurae.transfer;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import jakarta.annotation.Nullable;
import jakarta.validation.constraints.NotNull;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Relevant transfer model object for pre-authentication of a user with option 2FA.
 *
 * <p>Field names have been adjusted to our naming convention.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class FuturaePreAuthenticationResponse {

    @NotNull
    @JsonProperty("result")
    private String result;

    /**
     * Absent keys stay null rather than empty arrays, so callers must check for null.
     */
    @JsonProperty("allowed_factors")
    @Nullable
    private String[] allowedFactors;

    @JsonProperty("devices")
    @Nullable
    private FuturaeAuthApiDeviceResponse[] devices;

    @JsonProperty("recommended_factor")
    @Nullable
    private String recommenedFactor;

    @JsonProperty("user_status")
    @Nullable
    private String userStatus;
}
