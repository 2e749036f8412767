/*
 * Value object describing one validation rule for a user data item. Jackson writes its type and
 * flattens every parameters entry into the same JSON object, while the OpenAPI schema is taken
 * from a separately defined override component.
 */
package com.taldezo.iam.authentication.infrastructure.transfer.response;

import com.fasterxml.jackson.annotation.JsonAnyGetter;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.NotNull;

import java.util.Map;

import lombok.Value;

/**
 * Lombok makes both fields private final and adds an all-args constructor, but the hand-written
 * getParameters below is used instead of the one Lombok would generate.
 */
@Value
@Schema(ref = "#/components/schemas/UserDataItemValidationAuthDataOverride")
public class UserDataItemValidationAuthData {

    /** The type of validation. */
    @NotNull
    @Schema(description = "The type of validation.")
    String type;

    /** Validation-specific parameters. */
    @Schema(description = "Validation-specific parameters.")
    Map<String, Object> parameters;

    /** Serializes the parameters as top-level properties of this object. */
    @JsonAnyGetter
    public Map<String, Object> getParameters() {
        // Each map entry becomes a sibling of type, so parameters {min: 3} serialize as {"type":
        // ..., "min": 3}.
        return parameters;
    }

}
