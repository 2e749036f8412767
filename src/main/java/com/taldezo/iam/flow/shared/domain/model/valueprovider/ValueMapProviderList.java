/*
 * Merges the maps of several value-map providers into one mutable map. Providers are called in
 * list order, so on a duplicate key the later one wins: A{k=1} then B{k=2} gives k=2.
 */
package com.taldezo.iam.flow.shared.domain.model.valueprovider;

import com.taldezo.iam.flow.shared.api.domain.model.valueprovider.ValueMapProvider;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.NonNull;
import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
public final class ValueMapProviderList implements ValueMapProvider {

    @NonNull private final List<ValueMapProvider> valueProviders;

    @Override
    public Map<String, Object> provideValueMap() {
        final Map<String, Object> values = new HashMap<>();
        valueProviders.forEach(provider -> values.putAll(provider.provideValueMap()));
        return values;
    }
}
