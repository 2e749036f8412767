/*
 * Resolves each entry of ValueProviderMapProviderConfig into runtime ValueProvider logic, and
 * exposes the result as a map from name to provider.
 */
package com.taldezo.iam.flow.shared.infrastructure.factory.valueprovider;

import com.taldezo.iam.base.api.infrastructure.plugin.ModuleForConfig;
import com.taldezo.iam.base.api.infrastructure.plugin.PluginConfigToLogic;
import com.taldezo.iam.common.api.domain.model.valueprovider.ValueProvider;
import com.taldezo.iam.flow.shared.application.configuration.valueprovider.ValueProviderMapProviderConfig;
import com.google.inject.Exposed;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;

import java.util.Map;
import java.util.stream.Collectors;

@ModuleForConfig(ValueProviderMapProviderConfig.class)
public class ValueProviderMapProviderModule extends PrivateModule {

    /**
     * {@inheritDoc}
     */
    @Override
    protected void configure() {
        // not needed
    }

    @Exposed
    @Provides
    @SuppressWarnings("unchecked")
    Map<String, ValueProvider<Object>> provideValueProviderMap(ValueProviderMapProviderConfig config,
                                                               PluginConfigToLogic toLogic) {
        // Keys are copied as they are, and each value config is passed to PluginConfigToLogic, so
        // {a: cfgA} becomes {a: logic for cfgA}. Keys come from a Map and stay unique, but
        // Collectors.toMap throws NullPointerException if getLogic returns null. The resulting map
        // is not guaranteed to keep the source iteration order.
        return config.getValueProviders()
            .entrySet()
            .stream()
            .collect(Collectors.toMap(Map.Entry::getKey,
                entry -> (ValueProvider<Object>) toLogic.getLogic(entry.getValue())));
    }
}
