/*
 * Exposes the three inputs of the date-and-time-with-offset value provider, each derived from one
 * config object. These are a provider of the starting date, a provider of the offset amount, and
 * settings holding the unit the offset is counted in. Both providers are resolved from nested
 * plugin configs, so any plugin whose logic yields the matching value type can fill either role.
 */
package com.taldezo.iam.common.infrastructure.factory;

import com.taldezo.iam.base.api.infrastructure.plugin.ModuleForConfig;
import com.taldezo.iam.base.api.infrastructure.plugin.PluginConfigToLogic;
import com.taldezo.iam.common.api.domain.model.valueprovider.ValueProvider;
import com.taldezo.iam.common.application.configuration.valueprovider.DateAndTimeWithOffsetValueProviderConfig;
import com.taldezo.iam.common.domain.model.valueprovider.DateAndTimeWithOffsetValueProviderSettings;
import com.google.inject.Exposed;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;

import java.util.Date;

@ModuleForConfig(DateAndTimeWithOffsetValueProviderConfig.class) public final class DateAndTimeWithOffsetValueProviderModule
        extends PrivateModule {

    @Provides @Exposed ValueProvider<Date> provideStartingDateAndTimeProvider(DateAndTimeWithOffsetValueProviderConfig config,
            PluginConfigToLogic toLogic) {
        // The start date provider is itself a plugin, resolved through PluginConfigToLogic, so it
        // can be any configured date source.
        return toLogic.getLogic(config.getDateAndTimeProvider());
    }

    @Provides @Exposed ValueProvider<Integer> provideOffsetAmountProvider(DateAndTimeWithOffsetValueProviderConfig config,
            PluginConfigToLogic toLogic) {
        return toLogic.getLogic(config.getOffsetProvider());
    }

    @Provides @Exposed DateAndTimeWithOffsetValueProviderSettings provideDateAndTimeAdditionValueProviderSettings(
            DateAndTimeWithOffsetValueProviderConfig config) {
        // Only the unit goes into the settings. The amount comes from the Integer provider, so one
        // settings instance serves every offset value that provider returns.
        return new DateAndTimeWithOffsetValueProviderSettings(config.getUnit());
    }

    @Override protected void configure() {
        // nothing to configure
    }
}
