/*
 * Supplies a string-from-map value provider with its EntryFromMapValueProviderSettings and
 * ValueMapProviderList. Each is built from StringFromMapValueProviderConfig and exposed so it can
 * be injected outside this private module. configure is empty because the @Provides methods cover
 * every binding.
 */
package com.taldezo.iam.flow.shared.infrastructure.factory.valueprovider;

import com.taldezo.iam.base.api.infrastructure.plugin.ModuleForConfig;
import com.taldezo.iam.base.api.infrastructure.plugin.PluginConfigToLogic;
import com.taldezo.iam.common.domain.model.valueprovider.EntryFromMapValueProviderSettings;
import com.taldezo.iam.flow.shared.application.configuration.valueprovider.StringFromMapValueProviderConfig;
import com.taldezo.iam.flow.shared.domain.model.valueprovider.ValueMapProviderList;
import com.taldezo.iam.flow.shared.infrastructure.factory.message.ValueMapProviderListFactory;
import com.google.inject.Exposed;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;

@ModuleForConfig(StringFromMapValueProviderConfig.class)
public final class StringFromMapValueProviderModule extends PrivateModule {

    /**
     * {@inheritDoc}
     */
    @Override
    protected void configure() {
        // not needed
    }

    @Provides
    @Exposed
    EntryFromMapValueProviderSettings provideEntryFromMapValueProviderSettings(
        StringFromMapValueProviderConfig config) {
        // The config's key is the single value placed in the settings.
        return new EntryFromMapValueProviderSettings(config.getKey());
    }

    @Provides
    @Exposed
    ValueMapProviderList provideValueMapProviderList(StringFromMapValueProviderConfig config,
                                                     PluginConfigToLogic pluginConfigToLogic) {
        // The configured value maps are converted to runtime logic through PluginConfigToLogic,
        // using the same factory as the other from-map modules.
        return ValueMapProviderListFactory.valueMapProviderList(config.getValueMaps(), pluginConfigToLogic);
    }

}
