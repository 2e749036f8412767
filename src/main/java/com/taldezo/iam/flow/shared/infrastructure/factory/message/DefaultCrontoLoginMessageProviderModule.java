/*
 * Turns a DefaultCrontoLoginMessageProviderConfig into the two objects a
 * GenericCrontoMessageProvider needs: its settings and a single ValueMapProvider combining the
 * configured value providers. Both are built from the config on each injection and exposed. The
 * body mirrors GenericCrontoMessageProviderModule, so this variant reuses the generic provider's
 * settings type.
 */
package com.taldezo.iam.flow.shared.infrastructure.factory.message;

import com.taldezo.iam.base.api.infrastructure.plugin.ModuleForConfig;
import com.taldezo.iam.base.api.infrastructure.plugin.PluginConfigToLogic;
import com.taldezo.iam.flow.shared.api.domain.model.valueprovider.ValueMapProvider;
import com.taldezo.iam.flow.shared.application.configuration.message.DefaultCrontoLoginMessageProviderConfig;
import com.taldezo.iam.flow.shared.domain.model.message.GenericCrontoMessageProvider;
import com.google.inject.Exposed;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;

@ModuleForConfig(DefaultCrontoLoginMessageProviderConfig.class)
public class DefaultCrontoLoginMessageProviderModule extends PrivateModule {

    @Override
    protected void configure() {
    }

    @Provides
    @Exposed
    GenericCrontoMessageProvider.GenericCrontoMessageProviderSettings provideSettings(DefaultCrontoLoginMessageProviderConfig config) {
        // Arguments are positional and must follow the settings constructor's order: message key,
        // push title key, push subject key, the omit-empty-lines flag, then the handler.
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
    ValueMapProvider provideValueMapProvider(DefaultCrontoLoginMessageProviderConfig config, PluginConfigToLogic toLogic) {
        // The combined list is bound under the ValueMapProvider interface, so consumers see one
        // provider.
        return ValueMapProviderListFactory.valueMapProviderList(config.getValueProviders(), toLogic);
    }
}
