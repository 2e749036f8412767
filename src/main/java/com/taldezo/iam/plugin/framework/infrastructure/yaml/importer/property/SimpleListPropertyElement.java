package com.taldezo.iam.plugin.framework.infrastructure.yaml.importer.property;

import com.taldezo.iam.plugin.framework.application.service.ConfigReader;
import com.taldezo.iam.plugin.framework.infrastructure.yaml.importer.element.SimpleListPropertyValueElement;

import java.util.List;

import lombok.NonNull;

/**
 * Data Transfer Object (DTO) representing a simple list property in YAML import.
 *
 * @param name the name of the property
 * @param values the list of simple values
 */
public record SimpleListPropertyElement(
        @NonNull String name, @NonNull List<SimpleListPropertyValueElement> values)
        implements PropertyElement {

    @Override
    public void validate() throws ConfigReader.ConfigLoaderException {
        // Elements are checked in list order and the first failing one stops validation; an empty
        // list passes without any check.
        for (SimpleListPropertyValueElement valueElement : values) {
            valueElement.validate();
        }
    }
}
