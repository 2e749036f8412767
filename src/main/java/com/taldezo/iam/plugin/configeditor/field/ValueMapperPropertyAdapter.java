/*
 * Presents a ConfigurableProperty to Vaadin through a TransactionalPropertyWrapper whose getValue
 * returns the result of a supplied mapping function instead of the stored value; every other
 * operation comes from the inherited wrapper. fromPropertyDataSource finds the
 * ConfigurableProperty behind a data source, either directly or one wrapper level down, and wraps
 * it together with the mapper.
 */
package com.taldezo.iam.plugin.configeditor.field;

import com.taldezo.iam.plugin.configeditor.data.ConfigurableProperty;
import com.vaadin.v7.data.Property;
import com.vaadin.v7.data.util.TransactionalPropertyWrapper;

import java.util.Optional;
import java.util.function.Function;

public final class ValueMapperPropertyAdapter extends TransactionalPropertyWrapper<Object> {

    private final Function<ConfigurableProperty, Object> valueMapper;

    public ValueMapperPropertyAdapter(ConfigurableProperty delegationProperty, Function<ConfigurableProperty, Object> valueMapper) {
        super(delegationProperty);
        this.valueMapper = valueMapper;
    }

    public static Optional<Property<?>> fromPropertyDataSource(Property<?> property, Function<ConfigurableProperty, Object> valueMapper) {
        ConfigurableProperty configurableProperty = getConfigurablePropertyFromProperty(property);
        if (configurableProperty != null) {
            return Optional.of(new ValueMapperPropertyAdapter(configurableProperty, valueMapper));
        } else {
            return Optional.empty();
        }
    }

    private static ConfigurableProperty getConfigurablePropertyFromProperty(Property<?> newDataSource) {
        // Only one level of wrapping is removed, so a wrapper around another wrapper yields null.
        if (newDataSource instanceof TransactionalPropertyWrapper) {
            Property<?> wrappedProperty = ((TransactionalPropertyWrapper) newDataSource).getWrappedProperty();
            if (wrappedProperty instanceof ConfigurableProperty) {
                return ((ConfigurableProperty) wrappedProperty);
            }
        } else if (newDataSource instanceof ConfigurableProperty) {
            return ((ConfigurableProperty) newDataSource);
        }
        // fromPropertyDataSource turns this null into an empty Optional.
        return null;
    }

    @Override
    public Object getValue() {
        // The mapper receives the whole ConfigurableProperty on each read, so the displayed value
        // is recomputed every time rather than cached.
        return valueMapper.apply(getConfigurableProperty());
    }

    private ConfigurableProperty getConfigurableProperty() {
        // The cast holds because the only constructor accepts a ConfigurableProperty as the
        // wrapped property.
        return (ConfigurableProperty) getWrappedProperty();
    }
}
