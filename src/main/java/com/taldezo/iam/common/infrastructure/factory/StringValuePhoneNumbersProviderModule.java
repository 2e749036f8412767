/*
 * Turns each configured recipient provider entry into a string ValueProvider through
 * PluginConfigToLogic and exposes the resulting list.
 */
package com.taldezo.iam.common.infrastructure.factory;

import com.taldezo.iam.base.api.infrastructure.plugin.ModuleForConfig;
import com.taldezo.iam.base.api.infrastructure.plugin.PluginConfigToLogic;
import com.taldezo.iam.common.api.domain.model.valueprovider.ValueProvider;
import com.taldezo.iam.common.application.configuration.sms.StringValuePhoneNumbersProviderConfig;
import com.google.inject.Exposed;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;

import java.util.List;

/**
 * Guice configuration for a list of recipient phone number providers.
 */
@ModuleForConfig(StringValuePhoneNumbersProviderConfig.class)
public final class StringValuePhoneNumbersProviderModule extends PrivateModule {

    /**
     * The result keeps config order and, as produced by Stream.toList, cannot be modified. An
     * empty provider list in config yields an empty list.
     */
    @Provides
    @Exposed
    List<ValueProvider<String>> provideStringValueProviders(final StringValuePhoneNumbersProviderConfig config,
            final PluginConfigToLogic toLogic) {
        return config.getRecipientProviders().stream()
                .map(toLogic::<ValueProvider<String>>getLogic)
                .toList();
    }

    @Override
    protected void configure() {
    }
}
