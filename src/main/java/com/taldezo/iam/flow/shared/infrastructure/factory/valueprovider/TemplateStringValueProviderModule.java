/*
 * Gives a template-string value provider its template text and the value-map source that feeds it.
 * Both come from TemplateStringValueProviderConfig and are exposed from the private module.
 */
package com.taldezo.iam.flow.shared.infrastructure.factory.valueprovider;

import com.taldezo.iam.base.api.infrastructure.plugin.ModuleForConfig;
import com.taldezo.iam.base.api.infrastructure.plugin.PluginConfigToLogic;
import com.taldezo.iam.flow.shared.api.domain.model.valueprovider.ValueMapProvider;
import com.taldezo.iam.flow.shared.application.configuration.valueprovider.TemplateStringValueProviderConfig;
import com.taldezo.iam.flow.shared.infrastructure.factory.message.ValueMapProviderListFactory;
import com.google.inject.Exposed;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;

@ModuleForConfig(TemplateStringValueProviderConfig.class)
public final class TemplateStringValueProviderModule extends PrivateModule {

    /**
     * {@inheritDoc}
     */
    @Override
    protected void configure() {
        // not needed
    }

    @Exposed
    @Provides
    String provideTemplate(TemplateStringValueProviderConfig config) {
        // Bound as a plain, unqualified String, so any consumer injecting String from this module
        // receives the template.
        return config.getTemplate();
    }

    @Exposed
    @Provides
    ValueMapProvider provideValueMapProvider(TemplateStringValueProviderConfig config, PluginConfigToLogic toLogic) {
        // The factory's list is returned under the ValueMapProvider type, so consumers see a
        // single provider even when several are configured.
        return ValueMapProviderListFactory.valueMapProviderList(config.getValueMapProviders(), toLogic);
    }

}
