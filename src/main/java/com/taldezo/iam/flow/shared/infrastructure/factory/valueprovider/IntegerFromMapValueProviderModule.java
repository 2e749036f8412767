/*
 * Provides the settings and the value-map list for an integer-from-map value provider. Both are
 * read from IntegerFromMapValueProviderConfig and exposed outside this private module. configure
 * binds nothing, so the two @Provides methods define the whole module.
 */
package com.taldezo.iam.flow.shared.infrastructure.factory.valueprovider;

import com.taldezo.iam.base.api.infrastructure.plugin.ModuleForConfig;
import com.taldezo.iam.base.api.infrastructure.plugin.PluginConfigToLogic;
import com.taldezo.iam.common.domain.model.valueprovider.EntryFromMapValueProviderSettings;
import com.taldezo.iam.flow.shared.application.configuration.valueprovider.IntegerFromMapValueProviderConfig;
import com.taldezo.iam.flow.shared.domain.model.valueprovider.ValueMapProviderList;
import com.taldezo.iam.flow.shared.infrastructure.factory.message.ValueMapProviderListFactory;
import com.google.inject.Exposed;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;

@ModuleForConfig(IntegerFromMapValueProviderConfig.class)
public final class IntegerFromMapValueProviderModule extends PrivateModule {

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
        IntegerFromMapValueProviderConfig config) {
        // The settings hold just the configured key.
        return new EntryFromMapValueProviderSettings(config.getKey());
    }

    @Provides
    @Exposed
    ValueMapProviderList provideValueMapProviderList(IntegerFromMapValueProviderConfig config,
                                                     PluginConfigToLogic pluginConfigToLogic) {
        // Each configured value map is resolved to logic through PluginConfigToLogic. Without
        // @Singleton or another scope, a fresh list is built whenever this binding is injected.
        return ValueMapProviderListFactory.valueMapProviderList(config.getValueMaps(), pluginConfigToLogic);
    }

}
