/*
 * Accepts token data of any shape: `@JsonAnySetter` sends every incoming JSON property through
 * `addValue` into the map, and `@JsonAnyGetter` writes the map entries back out as top-level
 * properties.
 */
package com.taldezo.iam.admin.infrastructure.transfer.request.user.tokens;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonTypeName;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.HashMap;
import java.util.Map;

import lombok.Data;

@JsonTypeName(GenericTokenDataRequest.GENERIC_TOKEN_TYPE)
@Data
@Schema(ref = "#/components/schemas/GenericTokenDataRequestOverride")
public class GenericTokenDataRequest {
    public static final String GENERIC_TOKEN_TYPE = "user.token.generic";

    private Map<String, Object> values = new HashMap<>();

    @JsonAnyGetter
    public Map<String, Object> getValues() {
        return values;
    }

    @JsonAnySetter
    public void addValue(String key, Object value) {
        // A key that arrives twice overwrites its earlier value, because `HashMap.put` replaces
        // the existing entry.
        values.put(key, value);
    }
}
