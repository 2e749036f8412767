/*
 * Collects the arbitrary top-level string properties of a JSON request body as custom session
 * attributes. Jackson routes each unmapped property through the any-setter into one map, and the
 * any-getter writes that map's entries back out as flat properties rather than as a nested object.
 */
package com.taldezo.iam.oauth2.infrastructure.transfer.request;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonTypeName;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.Size;

import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.HashMap;
import java.util.Map;

@Data
@NoArgsConstructor
@JsonTypeName("oauth2-session-custom-attributes")
@Schema(ref = "#/components/schemas/OAuth2SessionUpdateRequestOverride")
public final class OAuth2SessionUpdateRequest {

    private final Map<String, String> customAttributes = new HashMap<>();

    /**
     * The size constraints on the map's type arguments let bean validation check each attribute
     * name (1 to 1000 characters) and each value (1 to 10000 characters).
     */
    @JsonAnyGetter
    public Map<@Size(min = 1, max = 1000) String, @Size(min = 1, max = 10000) String> getCustomAttributes() {
        return customAttributes;
    }

    @JsonAnySetter
    public void addCustomAttribute(String name, String value) {
        customAttributes.put(name, value);
    }

    /**
     * Clears and refills the map because the field is final and cannot be reassigned.
     */
    public void setCustomAttributes(Map<String, String> attributes) {
        customAttributes.clear();
        customAttributes.putAll(attributes);
    }
}
