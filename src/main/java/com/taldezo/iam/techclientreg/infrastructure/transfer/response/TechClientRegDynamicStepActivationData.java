/*
 * Immutable response object holding three flags that describe a dynamic step relative to the
 * current step; Lombok's @Value makes the fields private and final and generates the constructor
 * and getters.
 */
package com.taldezo.iam.techclientreg.infrastructure.transfer.response;

import com.fasterxml.jackson.annotation.JsonTypeName;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.Value;

/**
 * DTO for a dynamic step's activation data
 */
@Value
@JsonTypeName(TechClientRegDynamicStepActivationData.JSON_API_RESOURCE_TYPE)
public class TechClientRegDynamicStepActivationData
{
    public static final String JSON_API_RESOURCE_TYPE = "technical-client-registration.dynamic-step";

    @Schema(description = "Whether this step is activatable from the current step.")
    boolean activatable;

    @Schema(description = "Whether this step is deactivatable from the current step.")
    boolean deactivatable;

    @Schema(description = "Whether this step is currently activated.")
    boolean activated;
}
