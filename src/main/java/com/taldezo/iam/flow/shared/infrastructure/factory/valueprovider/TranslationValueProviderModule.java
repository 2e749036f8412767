/*
 * Wires a translation value provider from TranslationValueProviderConfig. It binds the resource
 * key as a ParameterizedString, a ValueProvider<String> for the language, and a ValueMapProvider
 * built from the configured value providers. All three are exposed from this private module.
 */
package com.taldezo.iam.flow.shared.infrastructure.factory.valueprovider;

import com.taldezo.iam.base.api.infrastructure.plugin.ModuleForConfig;
import com.taldezo.iam.base.api.infrastructure.plugin.PluginConfigToLogic;
import com.taldezo.iam.base.misc.message.ParameterizedString;
import com.taldezo.iam.common.api.domain.model.valueprovider.ValueProvider;
import com.taldezo.iam.flow.shared.api.domain.model.valueprovider.ValueMapProvider;
import com.taldezo.iam.flow.shared.application.configuration.valueprovider.TranslationValueProviderConfig;
import com.taldezo.iam.flow.shared.infrastructure.factory.message.ValueMapProviderListFactory;
import com.google.inject.Exposed;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;

@ModuleForConfig(TranslationValueProviderConfig.class)
public final class TranslationValueProviderModule extends PrivateModule {

    /**
     * {@inheritDoc}
     */
    @Override
    protected void configure() {
        // not needed
    }

    @Exposed
    @Provides
    ParameterizedString provideParameterizedTranslationKey(TranslationValueProviderConfig config) {
        return ParameterizedString.parameterizedString(config.getResourceKey());
    }

    @Exposed
    @Provides
    @SuppressWarnings("unchecked")
    ValueProvider<String> provideLocaleProvider(TranslationValueProviderConfig config, PluginConfigToLogic toLogic) {
        // The language provider config is turned into logic by PluginConfigToLogic and then cast.
        // Generics are erased, so the cast cannot check the String type argument. A provider
        // yielding other values would only fail where its result is used as a String.
        return (ValueProvider<String>) toLogic.getLogic(config.getLanguageProvider());
    }

    @Exposed
    @Provides
    ValueMapProvider provideValueMapProvider
        (TranslationValueProviderConfig config, PluginConfigToLogic toLogic) {
        return ValueMapProviderListFactory.valueMapProviderList(config.getValueProviders(), toLogic);
    }

}
