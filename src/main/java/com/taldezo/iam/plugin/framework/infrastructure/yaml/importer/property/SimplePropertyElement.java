package com.taldezo.iam.plugin.framework.infrastructure.yaml.importer.property;

import com.taldezo.iam.plugin.framework.application.service.ConfigReader;
import com.taldezo.iam.plugin.framework.infrastructure.yaml.importer.element.SimplePropertyValueElement;

import java.util.List;

import lombok.NonNull;

/**
 * Data Transfer Object (DTO) representing a simple property in YAML import.
 *
 * @param name the name of the property
 * @param values the list of property values
 */
public record SimplePropertyElement(
        @NonNull String name, @NonNull List<SimplePropertyValueElement> values)
        implements PropertyElement {

    @Override
    public void validate() throws ConfigReader.ConfigLoaderException {
        // The first value that fails validation ends the loop, leaving later values unchecked; no
        // values means nothing is checked.
        for (SimplePropertyValueElement valueElement : values) {
            valueElement.validate();
        }
    }
}
