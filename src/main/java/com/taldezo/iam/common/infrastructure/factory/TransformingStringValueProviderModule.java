/*
 * Resolves the value provider nested in the transforming config into ValueProvider logic and
 * exposes it as the module's only binding.
 */
package com.taldezo.iam.common.infrastructure.factory;

import com.taldezo.iam.base.api.infrastructure.plugin.ModuleForConfig;
import com.taldezo.iam.base.api.infrastructure.plugin.PluginConfigToLogic;
import com.taldezo.iam.common.api.domain.model.valueprovider.ValueProvider;
import com.taldezo.iam.common.application.configuration.valueprovider.TransformingStringValueProviderConfig;
import com.google.inject.Exposed;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;

/**
 * Guice configuration for a transforming string value provider.
 */
@ModuleForConfig(TransformingStringValueProviderConfig.class)
public class TransformingStringValueProviderModule extends PrivateModule {

    /**
     * The type for getLogic is inferred from the return type, so the nested config's logic is
     * expected to be a ValueProvider of strings.
     */
    @Provides
    @Exposed
    ValueProvider<String> provideStringValueProvider(final TransformingStringValueProviderConfig config,
            final PluginConfigToLogic toLogic) {
        return toLogic.getLogic(config.getValueProvider());
    }

    @Override
    protected void configure() {
    }
}
