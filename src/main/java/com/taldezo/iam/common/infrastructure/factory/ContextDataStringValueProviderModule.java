/*
 * Builds the string context-data value provider from its plugin config inside a private Guice
 * module and exposes only that provider to the enclosing injector. The provider is given the
 * context-data field name and the mandatory flag from the config, and the injected User it reads
 * from.
 */
package com.taldezo.iam.common.infrastructure.factory;

import com.taldezo.iam.base.api.infrastructure.plugin.ModuleForConfig;
import com.taldezo.iam.common.api.domain.model.user.User;
import com.taldezo.iam.common.application.configuration.valueprovider.contextdata.ContextDataStringValueProviderConfig;
import com.taldezo.iam.common.domain.model.valueprovider.contextdata.GenericContextDataValueProvider;
import com.google.inject.Exposed;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;

@ModuleForConfig(ContextDataStringValueProviderConfig.class)
public class ContextDataStringValueProviderModule extends PrivateModule {

    @Provides
    @Exposed
    GenericContextDataValueProvider<String> provideContextDataNullableBooleanValueProvider(
            ContextDataStringValueProviderConfig config, User userProvider) {
        // The name is read through the config's context-data field object rather than from the
        // config directly, and the provider is tied to whichever User the injector supplies for
        // this provision.
        return GenericContextDataValueProvider.<String>builder().contextDataName(config.getContextDataField().getContextDataName())
                .valueMandatory(config.isMandatory()).user(userProvider).build();
    }

    @Override
    protected void configure() { // nothing to configure
    }

}
