/*
 * Maps GenericCrontoMessageProviderConfig onto GenericCrontoMessageProvider's settings and its
 * value providers, and exposes both. The settings are copied field by field from the config, and
 * the value providers are folded into one ValueMapProviderList.
 */
package com.taldezo.iam.flow.shared.infrastructure.factory.message;

import com.taldezo.iam.base.api.infrastructure.plugin.ModuleForConfig;
import com.taldezo.iam.base.api.infrastructure.plugin.PluginConfigToLogic;
import com.taldezo.iam.flow.shared.api.domain.model.valueprovider.ValueMapProvider;
import com.taldezo.iam.flow.shared.application.configuration.message.GenericCrontoMessageProviderConfig;
import com.taldezo.iam.flow.shared.domain.model.message.GenericCrontoMessageProvider;
import com.google.inject.Exposed;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;

@ModuleForConfig(GenericCrontoMessageProviderConfig.class)
public class GenericCrontoMessageProviderModule extends PrivateModule {

    @Override
    protected void configure() {
    }

    @Provides
    @Exposed
    GenericCrontoMessageProvider.GenericCrontoMessageProviderSettings provideSettings(GenericCrontoMessageProviderConfig config) {
        // Constructor order matters: message resource key, push title key, push subject key,
        // whether to omit lines with empty values, and the Cronto handler.
        return new GenericCrontoMessageProvider.GenericCrontoMessageProviderSettings(
                config.getMessageResourceKey(),
                config.getPushTitleResourceKey(),
                config.getPushSubjectResourceKey(),
                config.isOmitEmptyValueLines(),
                config.getCrontoHandler()
        );
    }

    @Provides
    @Exposed
    ValueMapProvider provideValueMapProvider(GenericCrontoMessageProviderConfig config, PluginConfigToLogic toLogic) {
        // Each configured provider config is turned into its logic object in list order, through
        // ValueMapProviderListFactory.
        return ValueMapProviderListFactory.valueMapProviderList(config.getValueProviders(), toLogic);
    }
}
