package com.taldezo.iam.plugin.framework.application.service.builder.plugin.provider;

import com.taldezo.iam.plugin.api.annotation.property.DoubleProperty;
import com.taldezo.iam.plugin.framework.application.service.builder.DefaultValueProvider;

import java.util.Optional;

/**
 * Provides plugin default property values for the Java property type {@link Double} annotated
 * with {@link DoubleProperty}.
 */
public class DoubleDefaultValueProvider extends DefaultValueProvider<Double, DoubleProperty> {
    @Override
    protected Optional<Double> getDefaultValue(Class<Double> fieldType, DoubleProperty annotation) {
        double defaultValue = annotation.defaultValue();

        // NaN is the marker for "no default". The test must use isNaN because NaN never equals
        // anything, including NaN itself.
        if (Double.isNaN(defaultValue)) {
            return Optional.empty();
        }

        // Any other double, including infinities and negative zero, is passed through unchanged.
        return Optional.of(Double.valueOf(defaultValue));
    }
}
