/*
 * Publishes three plain-typed bindings read from GenericSessionAttributeStringProviderConfig: the
 * attribute key as a String, an optional default value and a fail-if-null flag.
 */
package com.taldezo.iam.flow.shared.infrastructure.factory.valueprovider;

import com.taldezo.iam.base.api.infrastructure.plugin.ModuleForConfig;
import com.taldezo.iam.flow.shared.application.configuration.valueprovider.GenericSessionAttributeStringProviderConfig;
import com.google.inject.Exposed;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;

import java.util.Optional;

@ModuleForConfig(GenericSessionAttributeStringProviderConfig.class)
public final class GenericSessionAttributeStringProviderModule extends PrivateModule {

    /**
     * {@inheritDoc}
     */
    @Override
    protected void configure() {
        // not needed
    }

    @Exposed
    @Provides
    String provideKey(GenericSessionAttributeStringProviderConfig config) {
        // Bound as an unqualified String, so consumers receive it by type alone.
        return config.getKey();
    }

    @Exposed
    @Provides
    Optional<String> provideDefaultValue(GenericSessionAttributeStringProviderConfig config) {
        // A null default in the config becomes Optional.empty() rather than a null binding.
        return Optional.ofNullable(config.getDefaultValue());
    }

    @Exposed
    @Provides
    Boolean provideFailIfNull(GenericSessionAttributeStringProviderConfig config) {
        return config.isFailIfNull();
    }

}
