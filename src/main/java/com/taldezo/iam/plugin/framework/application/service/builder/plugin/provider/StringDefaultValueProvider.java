package com.taldezo.iam.plugin.framework.application.service.builder.plugin.provider;

import com.taldezo.iam.plugin.api.annotation.property.StringProperty;
import com.taldezo.iam.plugin.framework.application.service.builder.DefaultValueProvider;

import java.util.Optional;

/**
 * Provides plugin default property values for the Java property type {@link String} annotated
 * with {@link StringProperty}.
 */
public class StringDefaultValueProvider extends DefaultValueProvider<String, StringProperty> {
    @Override
    protected Optional<String> getDefaultValue(Class<String> fieldType, StringProperty annotation) {
        String defaultValue = annotation.defaultValue();

        // An empty string means "no default", so an empty string cannot itself be a default.
        if (defaultValue.isEmpty()) {
            return Optional.empty();
        }

        // Whitespace-only strings are returned as they are, without trimming.
        return Optional.of(defaultValue);
    }
}
