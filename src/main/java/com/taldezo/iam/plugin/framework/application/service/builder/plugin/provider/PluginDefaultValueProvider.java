/*
 * Builds a default value for a plugin-typed property by locating the nested builder class of the
 * class named in the annotation, obtaining a builder instance from
 * PluginPropertyBuilderInitializer and reflectively calling that builder's no-argument build
 * method.
 */
package com.taldezo.iam.plugin.framework.application.service.builder.plugin.provider;

import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;
import com.taldezo.iam.plugin.framework.application.service.builder.DefaultValueProvider;
import com.taldezo.iam.plugin.framework.application.service.builder.plugin.PluginPropertyBuilderInitializer;

import java.lang.reflect.InvocationTargetException;
import java.util.Optional;

/**
 * Provides plugin default property values for the Java property type {@link Object} annotated
 * with {@link PluginProperty}.
 */
public class PluginDefaultValueProvider<T> extends DefaultValueProvider<T, PluginProperty> {
    @Override
    @SuppressWarnings("unchecked")
    protected Optional<T> getDefaultValue(Class<T> fieldType, PluginProperty annotation) {
        Class<?> defaultValue = annotation.defaultValue();

        // Object.class marks an annotation with no default class, so no value is produced.
        if (Object.class.equals(defaultValue)) {
            return Optional.empty();
        }

        try {
            // Derives the nested builder's binary name: for a default class a.b.Settings this
            // loads a.b.Settings$SettingsBuilder.
            Class<?> builderClass = Class.forName(defaultValue.getName() + "$" + defaultValue.getSimpleName() + "Builder");
            return Optional.of((T) builderClass.getMethod("build").invoke(PluginPropertyBuilderInitializer.builder(builderClass)));
        } catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException | NoSuchMethodException | SecurityException | ClassNotFoundException e) {
            // Any reflective failure, such as a missing builder class or build method, surfaces as
            // an unchecked exception.
            throw new IllegalStateException(e);
        }
    }
}
