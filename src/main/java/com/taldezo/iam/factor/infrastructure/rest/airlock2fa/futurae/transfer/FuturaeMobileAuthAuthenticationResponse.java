/*
 * Adds the mobile_auth_uri field to the session-based response. Jackson ignores unrecognised
 * fields, and equals and hashCode also compare the superclass state.
 */
package com.taldezo.iam.factor.infrastructure.rest.airlock2fa.futurae.transfer;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import jakarta.validation.constraints.NotNull;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * The response sent by the Futurae server when starting a Mobile Auth authentication request.
 */
@Getter
@Setter
@ToString
@EqualsAndHashCode(callSuper = true)
@NoArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public final class FuturaeMobileAuthAuthenticationResponse extends FuturaeSessionBasedAuthenticationResponse {

    /**
     * Validation requires this field, but Jackson leaves it null if the key is missing from the
     * JSON.
     */
    @NotNull
    @JsonProperty("mobile_auth_uri")
    private String mobileAuthUri;

}
