package com.taldezo.iam.plugin.framework.application.service.builder.plugin.provider;

import com.taldezo.iam.plugin.framework.application.service.builder.DefaultValueProvider;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * Default implementation of {@link DefaultValueProvider}, providing default values
 * for unannotated {@code java.util.List} or {@code java.util.Map}
 * plugin properties.
 *
 * Best practice is for plugin properties to be annotated with the
 * relevant annotations found in {@code com.taldezo.iam.plugin.api.annotation.property}.
 */
public final class NoPluginDefaultValueProvider extends DefaultValueProvider {

    /**
     * There is only one instance, because the private constructor allows instances to be created
     * only here. Callers obtain it through get().
     */
    private static final NoPluginDefaultValueProvider SINGLETON = new NoPluginDefaultValueProvider();

    @SuppressFBWarnings(justification = "generated code")
    private NoPluginDefaultValueProvider() {
    }

    /**
     * Returns an empty {@link java.util.List} for a {@link java.util.List} field type
     * or an empty {@link java.util.Map} for a {@link java.util.Map}
     * field type. For all other field types no default is provided.
     */
    @Override
    public Optional<?> getDefaultValue(Field field, Optional annotation) {
        // This matches fields whose type is List or a subtype of it. A new list is created on
        // every call, so plugin instances never share mutable default state.
        if (List.class.isAssignableFrom(field.getType())) {
            return Optional.of(Lists.newArrayList());
        }

        if (Map.class.isAssignableFrom(field.getType())) {
            // A LinkedHashMap keeps entries in insertion order. Like the list, a fresh map is
            // returned on each call.
            return Optional.of(Maps.newLinkedHashMap());
        }

        return Optional.empty();
    }

    /**
     * Returns the singleton instance.
     */
    public static NoPluginDefaultValueProvider get() {
        return SINGLETON;
    }
}
