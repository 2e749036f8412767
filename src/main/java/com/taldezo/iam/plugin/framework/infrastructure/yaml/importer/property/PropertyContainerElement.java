package com.taldezo.iam.plugin.framework.infrastructure.yaml.importer.property;

import com.taldezo.iam.plugin.framework.application.service.ConfigReader;
import com.taldezo.iam.plugin.framework.infrastructure.yaml.importer.Validatable;

import java.util.List;

import lombok.NonNull;

/**
 * Data Transfer Object (DTO) representing a collection of properties in YAML import.
 *
 * @param propertyList the list of properties
 */
public record PropertyContainerElement(@NonNull List<PropertyElement> propertyList)
        implements Validatable {

    @Override
    public void validate() throws ConfigReader.ConfigLoaderException {
        // Properties are validated in list order and the first failure aborts the rest; an empty
        // container is always valid.
        for (PropertyElement propertyElement : propertyList) {
            propertyElement.validate();
        }
    }
}
