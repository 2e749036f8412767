/*
 * Carries the detail code and optional parameters of a validation error as JSON:API metadata. The
 * setters write both values into the inherited Metadata value map and the accessors read them back
 * from there, not from the declared fields.
 */
package com.taldezo.iam.base.infrastructure.transfer.response;

import ch.ergon.restal.jsonapi.Metadata;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonTypeName;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.annotation.Nullable;
import jakarta.validation.constraints.NotNull;

import java.util.Map;

import lombok.EqualsAndHashCode;

/**
 * JSON:API metadata for validation error.
 * <p>
 * Example json for metadata:
 * <pre>
 * "meta": {
 *      "type": "jsonapi.metadata.validation.error",
 *      "detail": "ATTRIBUTE_REQUIRED",
 *      "parameters" : {
 *          "myParam1": 10,
 *          "myParam2": 20
 *      }
 * }
 * </pre>
 */
@JsonTypeName(ValidationErrorMetadata.VALIDATION_FAILED_METADATA_TYPE)
@JsonInclude(JsonInclude.Include.NON_NULL)
@EqualsAndHashCode(callSuper = true)
public class ValidationErrorMetadata extends Metadata {

    /**
     * Logical type name bound through JsonTypeName; the class Javadoc shows it as the "type"
     * entry.
     */
    public static final String VALIDATION_FAILED_METADATA_TYPE = "jsonapi.metadata.validation.error";
    /**
     * Map keys the setters write under and the accessors read from; both sides must use the same
     * constant or values no longer round-trip through getValues.
     */
    public static final String DETAIL_KEY = "detail";
    public static final String PARAMETERS_KEY = "parameters";

    /**
     * Detail code describing the validation error.
     * Example: {@code ATTRIBUTE_REQUIRED}
     */
    @NotNull
    @Schema(description = "A detail code specifying the validation error.")
    private final String detail = null;

    /**
     * Optional key-value pairs providing additional information about the validation error.
     */
    @Nullable
    @Schema(description = "Optional key-value pairs providing additional information about the validation error.")
    private final Map<String, Object> parameters = null;

    /**
     * Stores the code in the inherited map under DETAIL_KEY, where detail() later finds it.
     */
    public void setDetail(String detail) {
        addValue(DETAIL_KEY, detail);
    }

    public String detail() {
        return (String) getValues().get(DETAIL_KEY);
    }

    public void setParameters(Map<String, Object> parameters) {
        // A null map is ignored, so no key is added and any earlier parameters stay in place;
        // parameters() then returns those, or null if none were ever set.
        if (parameters != null) {
            addValue(PARAMETERS_KEY, parameters);
        }
    }

    @SuppressWarnings("unchecked")
    public Map<String, Object> parameters() {
        // Unchecked cast of whatever sits under PARAMETERS_KEY; returns null when setParameters
        // has never received a non-null map.
        return (Map<String, Object>) getValues().get(PARAMETERS_KEY);
    }

}
