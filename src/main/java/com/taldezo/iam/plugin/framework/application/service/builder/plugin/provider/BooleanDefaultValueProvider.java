package com.taldezo.iam.plugin.framework.application.service.builder.plugin.provider;

import com.taldezo.iam.plugin.api.annotation.property.BooleanProperty;
import com.taldezo.iam.plugin.framework.application.service.builder.DefaultValueProvider;

import java.util.Optional;

/**
 * Provides plugin default property values for the Java property type {@link Boolean} annotated
 * with {@link BooleanProperty}.
 */
public class BooleanDefaultValueProvider extends DefaultValueProvider<Boolean, BooleanProperty> {
    @Override
    protected Optional<Boolean> getDefaultValue(Class<Boolean> fieldType, BooleanProperty annotation) {
        String defaultValue = annotation.defaultValue();

        // An empty string is the marker for "no default", so an empty string can never be declared
        // as a default value.
        if (defaultValue.isEmpty()) {
            return Optional.empty();
        }

        // parseBoolean yields true only for "true", ignoring case. Any other text, such as "yes"
        // or "1", quietly becomes false.
        return Optional.of(Boolean.parseBoolean(defaultValue));
    }
}
