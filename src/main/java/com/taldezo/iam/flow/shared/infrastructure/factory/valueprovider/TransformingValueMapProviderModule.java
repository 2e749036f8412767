/*
 * Builds the settings and the source provider for a transforming value map provider from
 * TransformingValueMapProviderConfig. Both are exposed from this private module.
 */
package com.taldezo.iam.flow.shared.infrastructure.factory.valueprovider;

import com.taldezo.iam.base.api.infrastructure.plugin.ModuleForConfig;
import com.taldezo.iam.base.api.infrastructure.plugin.PluginConfigToLogic;
import com.taldezo.iam.flow.shared.api.domain.model.valueprovider.ValueMapProvider;
import com.taldezo.iam.flow.shared.application.configuration.valueprovider.TransformingValueMapProviderConfig;
import com.taldezo.iam.flow.shared.domain.model.valueprovider.TransformingValueMapProvider;
import com.taldezo.iam.flow.shared.infrastructure.factory.message.ValueMapProviderListFactory;
import com.google.inject.Exposed;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;

import java.util.Optional;

@ModuleForConfig(TransformingValueMapProviderConfig.class)
public class TransformingValueMapProviderModule extends PrivateModule {

    /**
     * {@inheritDoc}
     */
    @Override
    protected void configure() {
        // not needed
    }

    @Exposed
    @Provides
    TransformingValueMapProvider.TransformingValueMapProviderSettings provideTransformingValueMapProviderSettings(
        TransformingValueMapProviderConfig config) {
        // A null key suffix is replaced by the empty string, so the settings always receive a
        // non-null suffix. A configured suffix such as _x passes through unchanged.
        Optional<String> suffix = Optional.ofNullable(config.getKeySuffix());
        return new TransformingValueMapProvider.TransformingValueMapProviderSettings(suffix.orElse(""),
            config.isTransformNonStringValues());
    }

    @Exposed
    @Provides
    ValueMapProvider provideValueMapProvider(TransformingValueMapProviderConfig config, PluginConfigToLogic toLogic) {

        // The configured value providers are turned by the shared factory into one list, which is
        // returned under the ValueMapProvider type.
        return ValueMapProviderListFactory.valueMapProviderList(config.getValueProviders(), toLogic);
    }

}
