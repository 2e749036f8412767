/*
 * Immutable flags for a dynamic authentication step; Lombok @Value makes the fields private and
 * final and adds a constructor taking activatable, deactivatable and activated in that order.
 */
package com.taldezo.iam.authentication.infrastructure.transfer.response;

import com.fasterxml.jackson.annotation.JsonTypeName;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.Value;

@Value
@JsonTypeName("authentication.dynamic-step")
public class AuthenticationDynamicStepActivationData {

    public static final String JSON_API_RESOURCE_TYPE = "authentication.dynamic-step";

    @Schema(description = "Whether this step is activatable from the current step.")
    boolean activatable;

    @Schema(description = "Whether this step is deactivatable from the current step.")
    boolean deactivatable;

    @Schema(description = "Whether this step is currently activated.")
    boolean activated;

}
