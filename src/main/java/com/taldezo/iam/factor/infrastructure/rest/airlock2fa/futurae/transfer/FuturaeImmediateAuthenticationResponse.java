package com.taldezo.iam.factor.infrastructure.rest.airlock2fa.futurae.transfer;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import jakarta.annotation.Nullable;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

/**
 * Each added field stays null when the response omits it; unknown fields are ignored. Equality
 * also compares the inherited fields of FuturaeImmediateResponse.
 */
@Data
@NoArgsConstructor
@EqualsAndHashCode(callSuper = true)
@JsonIgnoreProperties( ignoreUnknown = true)
public class FuturaeImmediateAuthenticationResponse extends FuturaeImmediateResponse {

    /**
     * Trusted Device Token that can be used to establish trusted device authentication flow.
     */
    @Nullable
    @JsonProperty("trusted_device_token")
    private String trustedDeviceToken;

    /**
     * User presence verification status.
     */
    @Nullable
    @JsonProperty("user_presence_verification")
    private String userPresenceVerification;

    /**
     * The user_id of the authenticated user.
     */
    @Nullable
    @JsonProperty("user_id")
    private String userId;

}
