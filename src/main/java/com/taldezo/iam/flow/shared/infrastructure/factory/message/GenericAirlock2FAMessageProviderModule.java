/*
 * Builds the settings and value provider used by GenericAirlock2FAMessageProvider from its config.
 * provideSettings pairs the title translation key with a list of per-item settings, and
 * toItemSettings converts each item config. provideValueMapProvider delegates to
 * ValueMapProviderListFactory. Both results are exposed from the private module.
 */
package com.taldezo.iam.flow.shared.infrastructure.factory.message;

import com.taldezo.iam.base.api.infrastructure.plugin.ModuleForConfig;
import com.taldezo.iam.base.api.infrastructure.plugin.PluginConfigToLogic;
import com.taldezo.iam.flow.shared.api.domain.model.valueprovider.ValueMapProvider;
import com.taldezo.iam.flow.shared.application.configuration.message.Airlock2FAInformationItemConfig;
import com.taldezo.iam.flow.shared.application.configuration.message.GenericAirlock2FAMessageProviderConfig;
import com.taldezo.iam.flow.shared.domain.model.message.GenericAirlock2FAMessageProvider;
import com.google.inject.Exposed;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;

import java.util.stream.Collectors;

@ModuleForConfig(GenericAirlock2FAMessageProviderConfig.class)
public class GenericAirlock2FAMessageProviderModule extends PrivateModule {
    @Override
    protected void configure() {
    }

    @Provides
    @Exposed
    GenericAirlock2FAMessageProvider.GenericAirlock2FAMessageProviderSettings provideSettings(GenericAirlock2FAMessageProviderConfig config) {
        return new GenericAirlock2FAMessageProvider.GenericAirlock2FAMessageProviderSettings(
                config.getTitleTranslationKey(),
                config.getInformationItems().stream()
                        .map(this::toItemSettings)
                        .collect(Collectors.toList())
        );
    }

    /**
     * Copies each field one to one: the key and value translation keys become resource keys, along
     * with their maximum lengths and the flag that drops the item when its value is empty.
     */
    private GenericAirlock2FAMessageProvider.Airlock2FAInformationItemSettings toItemSettings(Airlock2FAInformationItemConfig config) {
        return GenericAirlock2FAMessageProvider.Airlock2FAInformationItemSettings.builder()
                .keyResourceKey(config.getKeyTranslationKey())
                .maxKeyLength(config.getMaxKeyLength())
                .valueResourceKey(config.getValueTranslationKey())
                .maxValueLength(config.getMaxValueLength())
                .omitIfValueEmpty(config.isOmitIfValueEmpty())
                .build();
    }

    @Provides
    @Exposed
    ValueMapProvider provideValueMapProvider(GenericAirlock2FAMessageProviderConfig config, PluginConfigToLogic toLogic) {
        // All configured value providers are combined into one ValueMapProvider, in list order.
        return ValueMapProviderListFactory.valueMapProviderList(config.getValueProviders(), toLogic);
    }
}
