package com.taldezo.iam.admin.infrastructure.transfer.response.user;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonTypeName;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.Data;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Data type for user context override data.
 */
@JsonTypeName(UserContextData.CONTEXT_DATA_TYPE)
@Schema(ref = "#/components/schemas/UserContextDataOverride")
@Data
public class UserContextData {
    /**
     * Type for this data of this type.
     */
    public static final String CONTEXT_DATA_TYPE = "user.context-data";

    /**
     * The map is final and created once, so the getter, addValue and setValues all share it.
     * LinkedHashMap keeps insertion order for serialization.
     */
    private final Map<String, Object> values = new LinkedHashMap<>();

    /**
     * Jackson uses this method to write all entries of this map as properties of this object
     * when serializing.
     *
     * @return the extra properties.
     */
    @JsonAnyGetter
    public Map<String, Object> getValues() {
        // This returns the live map, so changes a caller makes show up in the serialized output.
        return values;
    }

    /**
     * Jackson uses this method to set all "unknown" properties when initially deserializing
     * to this class.
     *
     * @param name  the name of the property.
     * @param value the property's value.
     */
    @JsonAnySetter
    public void addValue(String name, Object value) {
        // A repeated name replaces the earlier value but keeps its original position.
        values.put(name, value);
    }

    /**
     * Allows setting the user context data as a map.
     *
     * @param values a map with all key-value pairs.
     */
    public void setValues(Map<String, Object> values) {
        // Clearing first makes this a replace, not a merge.
        this.values.clear();
        this.values.putAll(values);
    }
}
