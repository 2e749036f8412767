package com.taldezo.iam.common.infrastructure.factory;

import com.taldezo.iam.base.api.infrastructure.plugin.ModuleForConfig;
import com.taldezo.iam.common.api.domain.model.user.User;
import com.taldezo.iam.common.application.configuration.valueprovider.contextdata.ContextDataDateAndTimeValueProviderConfig;
import com.taldezo.iam.common.domain.model.valueprovider.contextdata.GenericContextDataValueProvider;
import com.google.inject.Exposed;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;

import java.util.Date;

/**
 * A configurable {@link GenericContextDataValueProvider} instance of type &lt;{@link Date}&gt;.
 */
@ModuleForConfig(ContextDataDateAndTimeValueProviderConfig.class)
public class ContextDataDateAndTimeValueProviderModule extends PrivateModule {

    /**
     * Creates a new instance of {@link GenericContextDataValueProvider} of type &lt;{@link Date}&gt;.
     *
     * @param config
     *            contains the configuration of the {@link GenericContextDataValueProvider}; must not be {@code null}
     * @return the new instance
     */
    @Provides
    @Exposed
    GenericContextDataValueProvider<Date> provideContextDataNullableDateAndTimeValueProvider(ContextDataDateAndTimeValueProviderConfig config,
            User userProvider) {
        // Unscoped, so each injection builds a new provider for the injected user. The context
        // data field and the mandatory flag come from the config.
        return GenericContextDataValueProvider.<Date>builder()
                .contextDataName(config.getContextDataField().getContextDataName())
                .valueMandatory(config.isMandatory())
                .user(userProvider)
                .build();
    }

    @Override
    protected void configure() {
        // nothing to configure
    }
}
