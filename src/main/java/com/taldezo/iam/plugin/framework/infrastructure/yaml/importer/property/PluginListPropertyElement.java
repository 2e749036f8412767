package com.taldezo.iam.plugin.framework.infrastructure.yaml.importer.property;

import com.taldezo.iam.plugin.framework.application.service.ConfigReader;
import com.taldezo.iam.plugin.framework.infrastructure.yaml.importer.element.PluginListPropertyValueElement;

import java.util.List;

import lombok.NonNull;

/**
 * Data Transfer Object (DTO) representing a plugin list property in YAML import.
 *
 * @param name the name of the property
 * @param values the list of plugin values
 */
public record PluginListPropertyElement(
        @NonNull String name, @NonNull List<PluginListPropertyValueElement> values)
        implements PropertyElement {

    @Override
    public void validate() throws ConfigReader.ConfigLoaderException {
        // Validation stops at the first value element that throws, so later elements go unchecked;
        // an empty values list passes without any check.
        for (PluginListPropertyValueElement valueElement : values) {
            valueElement.validate();
        }
    }
}
