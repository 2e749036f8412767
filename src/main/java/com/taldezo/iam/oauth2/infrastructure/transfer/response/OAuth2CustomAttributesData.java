/*
 * Response counterpart of the custom-attribute request. Unmapped JSON properties are collected
 * into one map on input, and the map's entries are flattened back into top-level properties on
 * output, with no size constraints.
 */
package com.taldezo.iam.oauth2.infrastructure.transfer.response;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonTypeName;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.HashMap;
import java.util.Map;

@Data
@NoArgsConstructor
@JsonTypeName("oauth2-session-custom-attributes")
@Schema(ref = "#/components/schemas/OAuth2CustomAttributesDataOverride")
public final class OAuth2CustomAttributesData {

    private final Map<String, String> customAttributes = new HashMap<>();

    @JsonAnyGetter
    public Map<String, String> getCustomAttributes() {
        return customAttributes;
    }

    @JsonAnySetter
    public void addCustomAttribute(String name, String value) {
        customAttributes.put(name, value);
    }
}
