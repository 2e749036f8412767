/*
 * A property value holding an optional map from key to plugin entry, plus the shared context, env
 * and var fields. pluginMap() returns an empty map when the key is missing.
 */
package com.taldezo.iam.plugin.framework.infrastructure.yaml.importer.element;

import com.taldezo.iam.plugin.framework.application.service.ConfigReader;
import com.fasterxml.jackson.annotation.JsonProperty;

import jakarta.annotation.Nullable;

import java.util.Map;
import java.util.Objects;

public record PluginMapPropertyValueElement(@JsonProperty("pluginMap") @Nullable Map<String, PluginElementOrReference> pluginMap,
                                            @JsonProperty("context") @Nullable String context,
                                            @JsonProperty("env") @Nullable String env,
                                            @JsonProperty("var") @Nullable ConfigVariableElement var) implements PropertyValueElement {

    public Map<String, PluginElementOrReference> pluginMap() {
        return Objects.requireNonNullElse(pluginMap, Map.of());
    }

    @Override
    public void validate() throws ConfigReader.ConfigLoaderException {
        // Only the values are validated and the keys are not checked. A key mapped to null fails
        // with a ConfigLoaderException before that entry is recursed into.
        for (PluginElementOrReference plugin : pluginMap().values()) {
            if (plugin == null) {
                throw new ConfigReader.ConfigLoaderException("Plugin Map element is null");
            }
            plugin.validate();
        }
    }
}
