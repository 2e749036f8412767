/*
 * Response to a one-touch authentication that adds a mobile authentication URI and an optional
 * challenge number to the session-based response, ignoring unknown JSON properties.
 */
package com.taldezo.iam.factor.infrastructure.rest.airlock2fa.futurae.transfer;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import jakarta.validation.constraints.NotNull;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = true)
@JsonIgnoreProperties(ignoreUnknown = true)
public class FuturaeOneTouchAuthenticationResponse extends FuturaeSessionBasedAuthenticationResponse {

    @NotNull
    @JsonProperty("mobile_auth_uri")
    private String mobileAuthUri;

    @JsonProperty("multi_numbered_challenge_value")
    private Integer multiNumberedChallenge;

}
