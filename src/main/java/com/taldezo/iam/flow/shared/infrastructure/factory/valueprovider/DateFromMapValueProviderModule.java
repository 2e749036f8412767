/*
 * Exposes the two bindings a date-from-map value provider consumes, both derived from
 * DateFromMapValueProviderConfig: the entry key wrapped in settings, and the list of value-map
 * sources. Nothing is bound in configure. The @Provides methods alone fill the private
 * environment, and @Exposed publishes them.
 */
package com.taldezo.iam.flow.shared.infrastructure.factory.valueprovider;

import com.taldezo.iam.base.api.infrastructure.plugin.ModuleForConfig;
import com.taldezo.iam.base.api.infrastructure.plugin.PluginConfigToLogic;
import com.taldezo.iam.common.domain.model.valueprovider.EntryFromMapValueProviderSettings;
import com.taldezo.iam.flow.shared.application.configuration.valueprovider.DateFromMapValueProviderConfig;
import com.taldezo.iam.flow.shared.domain.model.valueprovider.ValueMapProviderList;
import com.taldezo.iam.flow.shared.infrastructure.factory.message.ValueMapProviderListFactory;
import com.google.inject.Exposed;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;

@ModuleForConfig(DateFromMapValueProviderConfig.class)
public final class DateFromMapValueProviderModule extends PrivateModule {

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
        DateFromMapValueProviderConfig settings) {
        // The parameter is named settings but holds the raw config. Only its key carries over into
        // the new settings object.
        return new EntryFromMapValueProviderSettings(settings.getKey());
    }

    @Provides
    @Exposed
    ValueMapProviderList provideValueMapProviderList(DateFromMapValueProviderConfig config,
                                                     PluginConfigToLogic pluginConfigToLogic) {
        // Makes the same factory call as the other from-map modules, converting the configured
        // value maps through PluginConfigToLogic.
        return ValueMapProviderListFactory.valueMapProviderList(config.getValueMaps(), pluginConfigToLogic);
    }

}
