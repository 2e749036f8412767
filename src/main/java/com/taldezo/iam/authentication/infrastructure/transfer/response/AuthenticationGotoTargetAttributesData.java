/*
 * Immutable single-flag payload for a goto target; Lombok @Value generates a one-argument
 * constructor and an isTreatedAsFailure getter.
 */
package com.taldezo.iam.authentication.infrastructure.transfer.response;

import com.fasterxml.jackson.annotation.JsonTypeName;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.Value;

@Value
@JsonTypeName("authentication.goto-target")
public class AuthenticationGotoTargetAttributesData {

    public static final String JSON_API_RESOURCE_TYPE = "authentication.goto-target";

    @Schema(description = "Whether an interactive goto to this target is treated as a failure (e.g. failed attempt counters are increased if applicable).")
    boolean treatedAsFailure;

}
