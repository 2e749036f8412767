/*
 * A property value holding an optional list of plain strings, plus the shared context, env and var
 * fields. values() is how both callers and validate read the list, so they see the same trimmed
 * view.
 */
package com.taldezo.iam.plugin.framework.infrastructure.yaml.importer.element;

import com.taldezo.iam.plugin.framework.application.service.ConfigReader;
import com.fasterxml.jackson.annotation.JsonProperty;

import jakarta.annotation.Nullable;

import java.util.List;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;

public record SimpleListPropertyValueElement(@JsonProperty("valueList") @Nullable List<String> values,
                                             @JsonProperty("context") @Nullable String context,
                                             @JsonProperty("env") @Nullable String env,
                                             @JsonProperty("var") @Nullable ConfigVariableElement var) implements PropertyValueElement {

    public List<String> values() {
        // Each element is trimmed, so " a " becomes "a". StringUtils.trim passes null through and
        // toList keeps nulls, so a null item survives here and is caught by validate.
        List<String> safeList = Objects.requireNonNullElse(values, List.of());
        return safeList.stream()
                       .map(StringUtils::trim)
                       .toList();
    }

    @Override
    public void validate() throws ConfigReader.ConfigLoaderException {
        for (String value : values()) {
            if (value == null) {
                throw new ConfigReader.ConfigLoaderException("List element is null");
            }
        }
    }
}
