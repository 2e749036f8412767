/*
 * A property value holding an optional list of plugin entries, plus the context, env and var
 * fields shared by the property value kinds. pluginList() turns a missing list into an empty one.
 * validate checks each entry in order, failing on a null item before it recurses into any entry.
 */
package com.taldezo.iam.plugin.framework.infrastructure.yaml.importer.element;

import com.taldezo.iam.plugin.framework.application.service.ConfigReader;
import com.fasterxml.jackson.annotation.JsonProperty;

import jakarta.annotation.Nullable;

import java.util.List;
import java.util.Objects;

public record PluginListPropertyValueElement(@JsonProperty("pluginList") @Nullable List<PluginElementOrReference> pluginList,
                                             @JsonProperty("context") @Nullable String context,
                                             @JsonProperty("env") @Nullable String env,
                                             @JsonProperty("var") @Nullable ConfigVariableElement var) implements PropertyValueElement {

    public List<PluginElementOrReference> pluginList() {
        return Objects.requireNonNullElse(pluginList, List.of());
    }

    @Override
    public void validate() throws ConfigReader.ConfigLoaderException {
        // Context, env and var are not checked here, only the list entries.
        for (PluginElementOrReference plugin : pluginList()) {
            if (plugin == null) {
                throw new ConfigReader.ConfigLoaderException("Plugin List element is null");
            }
            plugin.validate();
        }
    }
}
