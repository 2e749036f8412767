/*
 * A property value holding at most one plugin entry, plus the shared context, env and var fields.
 */
package com.taldezo.iam.plugin.framework.infrastructure.yaml.importer.element;

import com.taldezo.iam.plugin.framework.application.service.ConfigReader;
import com.fasterxml.jackson.annotation.JsonProperty;

import jakarta.annotation.Nullable;

public record PluginPropertyValueElement(@Nullable @JsonProperty("plugin") PluginElementOrReference plugin,
                                         @JsonProperty("context") @Nullable String context,
                                         @JsonProperty("env") @Nullable String env,
                                         @JsonProperty("var") @Nullable ConfigVariableElement var) implements PropertyValueElement {

    @Override
    public void validate() throws ConfigReader.ConfigLoaderException {
        // An absent plugin is accepted as it is. Only a present entry is validated recursively,
        // and context, env and var are not checked.
        if (plugin != null) {
            plugin.validate();
        }
    }
}
