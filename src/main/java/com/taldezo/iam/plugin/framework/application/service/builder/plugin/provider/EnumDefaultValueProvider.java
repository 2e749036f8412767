package com.taldezo.iam.plugin.framework.application.service.builder.plugin.provider;

import com.taldezo.iam.plugin.api.annotation.property.EnumProperty;
import com.taldezo.iam.plugin.framework.application.service.builder.DefaultValueProvider;

import java.util.Optional;

/**
 * Provides plugin default property values for the Java property type {@link Enum} annotated
 * with {@link EnumProperty}.
 */
public class EnumDefaultValueProvider<T extends Enum<T>> extends DefaultValueProvider<T, EnumProperty> {
    @Override
    protected Optional<T> getDefaultValue(Class<T> fieldType, EnumProperty annotation) {
        String defaultValue = annotation.defaultValue();

        // An empty name means "no default"; there is no enum constant whose name is empty.
        if (defaultValue.isEmpty()) {
            return Optional.empty();
        }

        // The name must match a constant exactly, including case. Otherwise valueOf throws
        // IllegalArgumentException.
        return Optional.of(Enum.valueOf(fieldType, defaultValue));
    }
}
