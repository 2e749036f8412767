/*
 * Supplies the two inputs of the date-and-time-from-string value provider, both taken from one
 * config object. The first is the string value provider, resolved from a nested plugin config. The
 * second is the list of date formats. Both bindings are exposed from the private module, and
 * configure adds nothing.
 */
package com.taldezo.iam.common.infrastructure.factory;

import com.taldezo.iam.base.api.infrastructure.plugin.ModuleForConfig;
import com.taldezo.iam.base.api.infrastructure.plugin.PluginConfigToLogic;
import com.taldezo.iam.common.api.domain.model.valueprovider.ValueProvider;
import com.taldezo.iam.common.application.configuration.valueprovider.DateAndTimeFromStringValueProviderConfig;
import com.google.inject.Exposed;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;

import java.util.List;

import org.apache.commons.lang3.time.FastDateFormat;

@ModuleForConfig(DateAndTimeFromStringValueProviderConfig.class)
public final class DateAndTimeFromStringValueProviderModule extends PrivateModule {

    @Provides
    @Exposed
    ValueProvider<String> provideStringDateAndTimeProvider(DateAndTimeFromStringValueProviderConfig config,
                                                           PluginConfigToLogic toLogic) {
        // PluginConfigToLogic turns the nested config into its runtime logic, and the
        // ValueProvider<String> type is inferred from the method's return type.
        return toLogic.getLogic(config.getValueProviderConfig());
    }

    @Provides
    @Exposed
    List<FastDateFormat> provideDateFormat(DateAndTimeFromStringValueProviderConfig config) {
        // The formats are handed on as the config holds them, in the configured order.
        return config.getFormats();
    }

    @Override
    protected void configure() {
        // nothing to configure
    }
}
