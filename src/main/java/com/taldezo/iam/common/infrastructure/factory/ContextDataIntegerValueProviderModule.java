package com.taldezo.iam.common.infrastructure.factory;

import com.taldezo.iam.base.api.infrastructure.plugin.ModuleForConfig;
import com.taldezo.iam.common.api.domain.model.user.User;
import com.taldezo.iam.common.application.configuration.valueprovider.contextdata.ContextDataIntegerValueProviderConfig;
import com.taldezo.iam.common.domain.model.valueprovider.contextdata.GenericContextDataValueProvider;
import com.google.inject.Exposed;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;

/**
 * A configurable {@link GenericContextDataValueProvider} instance of type &lt;{@link Integer}&gt;.
 */
@ModuleForConfig(ContextDataIntegerValueProviderConfig.class)
public class ContextDataIntegerValueProviderModule extends PrivateModule {

    /**
     * Creates a new instance of {@link GenericContextDataValueProvider} of type &lt;{@link Integer}&gt;.
     *
     * @param config
     *            contains the configuration of the {@link GenericContextDataValueProvider}; must not be {@code null}
     * @return the new instance
     */
    @Provides
    @Exposed
    GenericContextDataValueProvider<Integer> provideContextDataNullableIntegerValueProvider(ContextDataIntegerValueProviderConfig config,
            User userProvider) {
        // Unscoped, so each injection builds a new provider for the injected user. The context
        // data field and the mandatory flag come from the config.
        return GenericContextDataValueProvider.<Integer>builder()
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
