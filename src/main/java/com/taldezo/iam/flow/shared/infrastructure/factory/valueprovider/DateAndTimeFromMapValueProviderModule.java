/*
 * Binds the settings and value-map sources for a provider that reads a date-and-time entry from a
 * map, taking both from DateAndTimeFromMapValueProviderConfig. The two exposed @Provides methods
 * are the module's only bindings, which is why configure is empty.
 */
package com.taldezo.iam.flow.shared.infrastructure.factory.valueprovider;

import com.taldezo.iam.base.api.infrastructure.plugin.ModuleForConfig;
import com.taldezo.iam.base.api.infrastructure.plugin.PluginConfigToLogic;
import com.taldezo.iam.common.domain.model.valueprovider.EntryFromMapValueProviderSettings;
import com.taldezo.iam.flow.shared.application.configuration.valueprovider.DateAndTimeFromMapValueProviderConfig;
import com.taldezo.iam.flow.shared.domain.model.valueprovider.ValueMapProviderList;
import com.taldezo.iam.flow.shared.infrastructure.factory.message.ValueMapProviderListFactory;
import com.google.inject.Exposed;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;

@ModuleForConfig(DateAndTimeFromMapValueProviderConfig.class)
public final class DateAndTimeFromMapValueProviderModule extends PrivateModule {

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
        DateAndTimeFromMapValueProviderConfig config) {
        // Only the configured key is copied into the settings object.
        return new EntryFromMapValueProviderSettings(config.getKey());
    }

    @Provides
    @Exposed
    ValueMapProviderList provideValueMapProviderList(DateAndTimeFromMapValueProviderConfig config,
                                                     PluginConfigToLogic pluginConfigToLogic) {
        // PluginConfigToLogic is handed to the factory so each configured value map can be turned
        // into its runtime logic. The method has no scope, so the list is rebuilt on every
        // injection.
        return ValueMapProviderListFactory.valueMapProviderList(config.getValueMaps(), pluginConfigToLogic);
    }

}
