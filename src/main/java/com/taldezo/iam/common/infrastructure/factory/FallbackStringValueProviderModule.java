/*
 * Exposes the two inputs of the fallback string value provider. The first is a list of string
 * providers built from their plugin configs, in configured order. The second is the flag telling
 * whether empty strings count as null. Both come from the same config object.
 */
package com.taldezo.iam.common.infrastructure.factory;

import com.taldezo.iam.base.api.infrastructure.plugin.ModuleForConfig;
import com.taldezo.iam.base.api.infrastructure.plugin.PluginConfigToLogic;
import com.taldezo.iam.common.api.domain.model.valueprovider.ValueProvider;
import com.taldezo.iam.common.application.configuration.valueprovider.FallbackStringValueProviderConfig;
import com.taldezo.iam.common.domain.model.valueprovider.TreatEmptyStringAsNull;
import com.google.inject.Exposed;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;

import java.util.List;

@ModuleForConfig(FallbackStringValueProviderConfig.class)
public final class FallbackStringValueProviderModule extends PrivateModule {
    @Provides
    @Exposed
    List<ValueProvider<String>> provideStringValueProvider(FallbackStringValueProviderConfig config,
        PluginConfigToLogic toLogic) {
        // Each nested config is converted in stream order and collected with toList, which yields
        // an unmodifiable list. An empty config list gives an empty list.
        return config.getStringValueProviders().stream().map(toLogic::<ValueProvider<String>> getLogic).toList();
    }

    @Provides
    @Exposed
    TreatEmptyStringAsNull provideTreatEmptyStringAsNull(FallbackStringValueProviderConfig config) {
        // Wrapping the boolean in its own type lets it be injected by type instead of binding a
        // bare Boolean.
        return new TreatEmptyStringAsNull(config.isTreatEmptyStringsAsNull());
    }

    @Override
    protected void configure() {
        // do nothing
    }

}
