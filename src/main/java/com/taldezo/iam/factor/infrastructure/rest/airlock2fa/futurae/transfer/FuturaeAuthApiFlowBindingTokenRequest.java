/*
 * Request body for obtaining a flow binding token. It is built through the generated builder and
 * serialized with snake_case JSON keys, and any field left null is omitted from the output.
 */
package com.taldezo.iam.factor.infrastructure.rest.airlock2fa.futurae.transfer;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import jakarta.validation.constraints.NotNull;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.Setter;

import java.util.List;

@Getter
@Setter
@Builder
@AllArgsConstructor
@JsonInclude(JsonInclude.Include.NON_NULL)
public class FuturaeAuthApiFlowBindingTokenRequest {

    /**
     * Bean validation requires version and flow to be set. The remaining fields may stay null, in
     * which case they are left out of the JSON.
     */
    @NotNull
    @JsonProperty("version")
    private Integer version;

    @NotNull
    @JsonProperty("flow")
    private String flow;

    @JsonProperty("activation_code")
    private String activationCode;

    /**
     * Holds a list of device ids despite the singular field name, and is written under the plural
     * key device_ids.
     */
    @JsonProperty("device_ids")
    private List<String> deviceId;

    /** Validity of the binding token in seconds. */
    @JsonProperty("valid_secs")
    private Integer validSecs;
}
