package com.taldezo.iam.plugin.framework.application.service.builder.plugin.provider;

import com.taldezo.iam.plugin.api.annotation.property.IntegerProperty;
import com.taldezo.iam.plugin.framework.application.service.builder.DefaultValueProvider;

import java.util.Optional;

/**
 * Provides plugin default property values for the Java property type {@link Integer} annotated
 * with {@link IntegerProperty}.
 */
public class IntegerDefaultValueProvider extends DefaultValueProvider<Integer, IntegerProperty> {
    @Override
    protected Optional<Integer> getDefaultValue(Class<Integer> fieldType, IntegerProperty annotation) {
        int defaultValue = annotation.defaultValue();

        // Integer.MAX_VALUE - 1 (2147483646) is the marker for "no default", so that exact number
        // can never be a default value.
        if (defaultValue == Integer.MAX_VALUE - 1) {
            return Optional.empty();
        }

        return Optional.of(Integer.valueOf(defaultValue));
    }
}
