package com.taldezo.iam.plugin.framework.application.service.builder.plugin.provider;

import com.taldezo.iam.plugin.api.annotation.property.LongProperty;
import com.taldezo.iam.plugin.framework.application.service.builder.DefaultValueProvider;

import java.util.Optional;

/**
 * Provides plugin default property values for the Java property type {@link Long} annotated
 * with {@link LongProperty}.
 */
public class LongDefaultValueProvider extends DefaultValueProvider<Long, LongProperty> {
    @Override
    protected Optional<Long> getDefaultValue(Class<Long> fieldType, LongProperty annotation) {
        long defaultValue = annotation.defaultValue();

        // Long.MAX_VALUE - 1 (9223372036854775806) is the marker for "no default", so that exact
        // number cannot be a default value.
        if (defaultValue == Long.MAX_VALUE - 1) {
            return Optional.empty();
        }

        return Optional.of(Long.valueOf(defaultValue));
    }
}
