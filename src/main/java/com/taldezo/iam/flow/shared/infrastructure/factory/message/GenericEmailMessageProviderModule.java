/*
 * Exposes the settings and value provider that GenericEmailMessageProvider injects, both derived
 * from GenericEmailMessageProviderConfig. The settings carry the subject and body resource keys
 * plus whether substituted values are escaped for HTML.
 */
package com.taldezo.iam.flow.shared.infrastructure.factory.message;

import com.taldezo.iam.base.api.infrastructure.plugin.ModuleForConfig;
import com.taldezo.iam.base.api.infrastructure.plugin.PluginConfigToLogic;
import com.taldezo.iam.flow.shared.api.domain.model.valueprovider.ValueMapProvider;
import com.taldezo.iam.flow.shared.application.configuration.message.GenericEmailMessageProviderConfig;
import com.taldezo.iam.flow.shared.domain.model.message.GenericEmailMessageProvider;
import com.google.inject.Exposed;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;

@ModuleForConfig(GenericEmailMessageProviderConfig.class)
public class GenericEmailMessageProviderModule extends PrivateModule {

    @Override
    protected void configure() {
    }

    @Provides
    @Exposed
    GenericEmailMessageProvider.GenericEmailMessageProviderSettings provideSettings(GenericEmailMessageProviderConfig config) {
        // Positional arguments: subject key first, then body key, then the escape flag.
        return new GenericEmailMessageProvider.GenericEmailMessageProviderSettings(
                config.getSubjectResourceKey(),
                config.getBodyResourceKey(),
                config.isEscapeValuesInHtml()
        );
    }

    @Provides
    @Exposed
    ValueMapProvider provideValueMapProvider(GenericEmailMessageProviderConfig config, PluginConfigToLogic toLogic) {
        // All configured value providers are combined into one ValueMapProvider.
        return ValueMapProviderListFactory.valueMapProviderList(config.getValueProviders(), toLogic);
    }
}
