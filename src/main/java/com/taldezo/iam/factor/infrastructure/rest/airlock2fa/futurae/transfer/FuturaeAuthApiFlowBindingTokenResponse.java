/*
 * Response body that carries the binding token. Jackson fills it through the no-arg constructor
 * and generated setters, and ignores unknown properties.
 */
package com.taldezo.iam.factor.infrastructure.rest.airlock2fa.futurae.transfer;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import jakarta.validation.constraints.NotNull;

import lombok.Data;
import lombok.NoArgsConstructor;

@NoArgsConstructor
@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class FuturaeAuthApiFlowBindingTokenResponse {

    @NotNull
    @JsonProperty("binding_token")
    private String bindingToken;
}
