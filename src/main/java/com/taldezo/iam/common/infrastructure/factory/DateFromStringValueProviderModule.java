/*
 * Exposes the string value provider that the date-from-string value provider reads its input from.
 * It is resolved from the nested string provider config through PluginConfigToLogic, and nothing
 * else is bound.
 */
package com.taldezo.iam.common.infrastructure.factory;

import com.taldezo.iam.base.api.infrastructure.plugin.ModuleForConfig;
import com.taldezo.iam.base.api.infrastructure.plugin.PluginConfigToLogic;
import com.taldezo.iam.common.api.domain.model.valueprovider.ValueProvider;
import com.taldezo.iam.common.application.configuration.valueprovider.DateFromStringValueProviderConfig;
import com.google.inject.Exposed;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;

@ModuleForConfig(DateFromStringValueProviderConfig.class)
public final class DateFromStringValueProviderModule extends PrivateModule {

    @Provides
    @Exposed
    ValueProvider<String> provideStringDateProvider(DateFromStringValueProviderConfig config, PluginConfigToLogic toLogic) {
        // Whatever plugin the nested config names is turned into its logic here, and its
        // ValueProvider<String> type is inferred from the return type.
        return toLogic.getLogic(config.getStringValueProviderConfig());
    }

    @Override
    protected void configure() {
        // nothing to configure
    }
}
