/*
 * Immutable response object holding one flag for a goto target; Lombok's @Value generates its
 * constructor, getter and equality methods.
 */
package com.taldezo.iam.techclientreg.infrastructure.transfer.response;

import com.fasterxml.jackson.annotation.JsonTypeName;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.Value;

/**
 * DTO representing a goto target.
 */
@Value
@JsonTypeName(TechClientRegGotoTargetAttributesData.JSON_API_RESOURCE_TYPE)
public class TechClientRegGotoTargetAttributesData
{
    public static final String JSON_API_RESOURCE_TYPE = "technical-client-registration.goto-target";

    @Schema(description = "Whether an interactive goto to this target is treated as a failure " +
                          "(e.g. failed attempt counters are increased if applicable).")
    private boolean treatedAsFailure;

}
