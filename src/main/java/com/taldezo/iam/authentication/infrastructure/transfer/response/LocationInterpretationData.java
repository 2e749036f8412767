/*
 * Open-ended JSON object of location interpretations with no fixed properties. During
 * deserialization, every property Jackson does not otherwise map is added to the map. On output,
 * each entry is written back as a top-level property.
 */
package com.taldezo.iam.authentication.infrastructure.transfer.response;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonTypeName;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.LinkedHashMap;
import java.util.Map;

import lombok.Data;

@Data
@JsonTypeName(LocationInterpretationData.LOCATION_INTERPRETATION_TYPE)
@Schema(ref = "#/components/schemas/LocationInterpretationDataOverride")
public class LocationInterpretationData {
    public static final String LOCATION_INTERPRETATION_TYPE = "location.interpretation";

    @JsonAnySetter
    private final Map<String, Object> interpretations = new LinkedHashMap<>();

    @JsonAnyGetter
    public Map<String, Object> getInterpretations() {
        return interpretations;
    }
}
