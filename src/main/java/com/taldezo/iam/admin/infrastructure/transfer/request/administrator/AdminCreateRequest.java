/*
 * Binds an administrator creation request by sending every JSON property that matches no declared
 * property to the any-setter, which collects it into contextData.
 */
package com.taldezo.iam.admin.infrastructure.transfer.request.administrator;

import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonTypeName;

import io.swagger.v3.oas.annotations.extensions.Extension;
import io.swagger.v3.oas.annotations.extensions.ExtensionProperty;
import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.annotation.Nullable;

import lombok.Getter;
import lombok.Setter;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Request for creating an administrator.
 */
@Getter
@Setter
@JsonTypeName("administrator.creation")
@Schema(ref = "#/components/schemas/AdminCreateRequestOverride")
public class AdminCreateRequest {
    @Nullable
    @Schema(extensions = @Extension(properties = @ExtensionProperty(name = "x-internal", value = "true")))
    private Map<String, Object> contextData;

    @JsonAnySetter
    public void setContextData(String key, Object value) {
        // The map is created only when the first such property arrives, so contextData stays null
        // for a request without any. The LinkedHashMap keeps the properties in the order they were
        // received.
        if (contextData == null) {
            contextData = new LinkedHashMap<>();
        }
        contextData.put(key, value);
    }
}
