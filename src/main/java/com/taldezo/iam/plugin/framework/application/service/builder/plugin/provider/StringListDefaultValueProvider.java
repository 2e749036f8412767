package com.taldezo.iam.plugin.framework.application.service.builder.plugin.provider;

import com.taldezo.iam.plugin.api.annotation.property.StringListProperty;
import com.taldezo.iam.plugin.framework.application.service.builder.DefaultValueProvider;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.Optional;

/**
 * Provides plugin default property values for the Java property type {@link List} of strings annotated
 * with {@link StringListProperty}.
 */
public class StringListDefaultValueProvider extends DefaultValueProvider<List<String>, StringListProperty> {
    @Override
    protected Optional<List<String>> getDefaultValue(Class<List<String>> fieldType, StringListProperty annotation) {
        String[] defaultValues = annotation.defaultValue();
        // The array is copied into a new mutable list. An empty array gives a present, empty list
        // rather than Optional.empty().
        List<String> list = Lists.newArrayList(defaultValues);
        return Optional.of(list);
    }
}
