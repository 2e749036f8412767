/*
 * Supplies a Boolean read from the current user's context data. It does this by handing each call
 * to a generic context data provider that the injector supplies. The LogicForConfig annotation
 * links this class to its Boolean config type, which is how the plugin setup picks it.
 */
package com.taldezo.iam.common.domain.model.valueprovider.contextdata;

import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.common.api.domain.model.valueprovider.ValueProvider;
import com.taldezo.iam.common.application.configuration.valueprovider.contextdata.ContextDataBooleanValueProviderConfig;

import jakarta.annotation.Nonnull;
import jakarta.inject.Inject;
import jakarta.inject.Provider;

import lombok.NonNull;

@LogicForConfig(ContextDataBooleanValueProviderConfig.class)
public class ContextDataBooleanValueProvider implements ValueProvider<Boolean> {

    @NonNull private final Provider<GenericContextDataValueProvider<Boolean>> provider;

    @Inject
    public ContextDataBooleanValueProvider(@Nonnull Provider<GenericContextDataValueProvider<Boolean>> provider) {
        this.provider = provider;
    }

    @Override
    public Boolean getValue() {
        // Fetches the generic provider from the injected Provider on every call. A null result or
        // a FailureException therefore comes straight from the generic lookup.
        return provider.get().getValue();
    }

}
