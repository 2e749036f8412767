/*
 * Turns the string provider in a StringProviderRecipientConfig into a ValueProvider<String>
 * through PluginConfigToLogic, and exposes that provider.
 */
package com.taldezo.iam.login.app.infrastructure.factory.shared;

import com.taldezo.iam.base.api.infrastructure.plugin.ModuleForConfig;
import com.taldezo.iam.base.api.infrastructure.plugin.PluginConfigToLogic;
import com.taldezo.iam.common.api.domain.model.valueprovider.ValueProvider;
import com.taldezo.iam.login.application.configuration.event.StringProviderRecipientConfig;
import com.google.inject.Exposed;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;

@ModuleForConfig(StringProviderRecipientConfig.class)
public final class StringProviderRecipientModule extends PrivateModule {

    @Provides
    @Exposed
    ValueProvider<String> provideRecipientAddressValueProvider(
            StringProviderRecipientConfig config, PluginConfigToLogic toLogic
    ) {
        // Unscoped, so each injection asks toLogic for the logic again.
        return toLogic.getLogic(config.getStringProvider());
    }

    @Override
    protected void configure() {
        // Nothing to do.
    }

}
