/*
 * Holds arbitrary administrator context entries as a flat JSON object. On deserialization the
 * any-setter stores each property in the map. On serialization the any-getter writes each entry
 * back as a top-level property, in insertion order because the map is a LinkedHashMap.
 */
package com.taldezo.iam.admin.infrastructure.transfer.request.administrator;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonTypeName;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Contains the entries to be updated in context data of administrator.
 */
@Builder(toBuilder = true)
@Data
@AllArgsConstructor
@JsonTypeName("administrator.context-data")
@Schema(ref = "#/components/schemas/AdminContextDataOverride")
public final class AdminContextData {

    private Map<String, Object> values;

    public AdminContextData() {
        values = new LinkedHashMap<>();
    }

    @JsonAnyGetter
    public Map<String, Object> getValues() {
        return values;
    }

    @JsonAnySetter
    public void addValue(String name, Object value) {
        values.put(name, value);
    }
}
