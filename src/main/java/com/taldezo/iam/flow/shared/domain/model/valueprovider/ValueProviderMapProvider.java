/*
 * Builds a value map by calling each named single-value provider once per request and storing its
 * result under that provider's key.
 */
package com.taldezo.iam.flow.shared.domain.model.valueprovider;

import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.common.api.domain.model.valueprovider.ValueProvider;
import com.taldezo.iam.flow.shared.api.domain.model.valueprovider.ValueMapProvider;
import com.taldezo.iam.flow.shared.application.configuration.valueprovider.ValueProviderMapProviderConfig;

import jakarta.inject.Inject;

import java.util.HashMap;
import java.util.Map;

@LogicForConfig(ValueProviderMapProviderConfig.class)
public class ValueProviderMapProvider implements ValueMapProvider {

    private final Map<String, ValueProvider<Object>> valueProviders;

    @Inject
    public ValueProviderMapProvider(Map<String, ValueProvider<Object>> valueProviders) {
        this.valueProviders = valueProviders;
    }

    @Override
    public Map<String, Object> provideValueMap() {
        Map<String, Object> values = new HashMap<>();
        // Providers are called in the injected map's iteration order. Because the result is a
        // HashMap, a provider that returns null produces a key with a null value rather than
        // leaving the key out.
        valueProviders.forEach((key, provider) -> values.put(key, provider.getValue()));
        return values;
    }
}
