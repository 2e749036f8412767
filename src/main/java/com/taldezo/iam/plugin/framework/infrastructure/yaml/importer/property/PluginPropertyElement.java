package com.taldezo.iam.plugin.framework.infrastructure.yaml.importer.property;

import com.taldezo.iam.plugin.framework.application.service.ConfigReader;
import com.taldezo.iam.plugin.framework.infrastructure.yaml.importer.element.PluginPropertyValueElement;

import java.util.List;

import lombok.NonNull;

/**
 * Data Transfer Object (DTO) representing a plugin property in YAML import.
 *
 * @param name the name of the property
 * @param values the list of plugin values
 */
public record PluginPropertyElement(
        @NonNull String name, @NonNull List<PluginPropertyValueElement> values)
        implements PropertyElement {

    @Override
    public void validate() throws ConfigReader.ConfigLoaderException {
        // Each plugin value is validated in turn, and the first exception ends the loop; with no
        // values the property always passes.
        for (PluginPropertyValueElement valueElement : values) {
            valueElement.validate();
        }
    }
}
