/*
 * A scalar property value that holds either a trimmed text value or a storage id, plus the shared
 * context, env and var fields. Jackson builds it through the create factory, which chooses between
 * the two from the shape of the YAML value.
 */
package com.taldezo.iam.plugin.framework.infrastructure.yaml.importer.element;

import com.taldezo.iam.plugin.framework.application.service.ConfigReader;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import jakarta.annotation.Nullable;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public record SimplePropertyValueElement(@Nullable String value,
                                         @Nullable String context,
                                         @Nullable String env,
                                         @Nullable ConfigVariableElement var,
                                         @Nullable String storageId) implements PropertyValueElement {

    @JsonCreator
    public static SimplePropertyValueElement create(@JsonProperty("value") @Nullable Object valueObject,
                                                    @JsonProperty("context") @Nullable String context,
                                                    @JsonProperty("env") @Nullable String env,
                                                    @JsonProperty("var") @Nullable ConfigVariableElement var) {
        // Examples: "  abc " gives the value abc, and whitespace alone gives a null value.
        // {storageId: " x "} gives the storage id x. A map with other keys, a non-string
        // storageId, or a number, boolean or list raises IllegalArgumentException.
        return switch (valueObject) {
            case null -> new SimplePropertyValueElement(null, context, env, var, null);
            case String s -> new SimplePropertyValueElement(StringUtils.trimToNull(s), context, env, var, null);
            case Map<?, ?> map when map.size() == 1 && map.get("storageId") instanceof String storageId ->
                    new SimplePropertyValueElement(null, context, env, var, StringUtils.trimToNull(storageId));
            case Map<?, ?> map -> throw new IllegalArgumentException("Invalid value map found in a property: " + valueObject);
            default -> throw new IllegalArgumentException("Unknown value type: " + valueObject.getClass());
        };
    }

    @Override
    public void validate() throws ConfigReader.ConfigLoaderException {
        // create never sets both fields, so this check only rejects instances built through the
        // canonical constructor.
        if (value() != null && storageId() != null) {
            throw new ConfigReader.ConfigLoaderException("Simple property may not both have a value and a storage id");
        }
    }

}
