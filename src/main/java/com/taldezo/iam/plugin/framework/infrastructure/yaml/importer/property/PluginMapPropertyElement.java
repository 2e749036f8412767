package com.taldezo.iam.plugin.framework.infrastructure.yaml.importer.property;

import com.taldezo.iam.plugin.framework.application.service.ConfigReader;
import com.taldezo.iam.plugin.framework.infrastructure.yaml.importer.element.PluginMapPropertyValueElement;

import java.util.List;

import lombok.NonNull;

/**
 * Data Transfer Object (DTO) representing a plugin map property in YAML import.
 *
 * @param name the name of the property
 * @param values the list of plugin map values
 */
public record PluginMapPropertyElement(
        @NonNull String name, @NonNull List<PluginMapPropertyValueElement> values)
        implements PropertyElement {

    @Override
    public void validate() throws ConfigReader.ConfigLoaderException {
        // Map values are validated in list order and the first failure aborts the loop; an empty
        // list is accepted as valid.
        for (PluginMapPropertyValueElement valueElement : values) {
            valueElement.validate();
        }
    }
}
