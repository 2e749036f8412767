/*
 * Exposes GenericMtanMessageProvider's settings, which are a resource key and a maximum length
 * read from GenericMtanMessageProviderConfig. It also exposes one ValueMapProvider built from the
 * configured value provider list.
 */
package com.taldezo.iam.flow.shared.infrastructure.factory.message;

import com.taldezo.iam.base.api.infrastructure.plugin.ModuleForConfig;
import com.taldezo.iam.base.api.infrastructure.plugin.PluginConfigToLogic;
import com.taldezo.iam.flow.shared.api.domain.model.valueprovider.ValueMapProvider;
import com.taldezo.iam.flow.shared.application.configuration.message.GenericMtanMessageProviderConfig;
import com.taldezo.iam.flow.shared.domain.model.message.GenericMtanMessageProvider;
import com.google.inject.Exposed;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;

@ModuleForConfig(GenericMtanMessageProviderConfig.class)
public class GenericMtanMessageProviderModule extends PrivateModule {

    @Override
    protected void configure() {
    }

    @Provides
    @Exposed
    GenericMtanMessageProvider.GenericMtanMessageProviderSettings provideSettings(GenericMtanMessageProviderConfig config) {
        // Resource key first, then maximum length, matching the settings constructor's parameter
        // order.
        return new GenericMtanMessageProvider.GenericMtanMessageProviderSettings(
                config.getResourceKey(),
                config.getMaxLength()
        );
    }

    @Provides
    @Exposed
    ValueMapProvider provideValueMapProvider(GenericMtanMessageProviderConfig config, PluginConfigToLogic toLogic) {
        // Uses the same combination step as the other message modules, shared through
        // ValueMapProviderListFactory.
        return ValueMapProviderListFactory.valueMapProviderList(config.getValueProviders(), toLogic);
    }
}
