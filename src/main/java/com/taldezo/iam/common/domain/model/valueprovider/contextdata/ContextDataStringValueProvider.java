/*
 * Supplies a String read from the current user's context data. It does this by handing each call
 * to a generic context data provider that the injector supplies. The LogicForConfig annotation
 * links this class to its String config type, which is how the plugin setup picks it.
 */
package com.taldezo.iam.common.domain.model.valueprovider.contextdata;

import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.common.api.domain.model.valueprovider.ValueProvider;
import com.taldezo.iam.common.application.configuration.valueprovider.contextdata.ContextDataStringValueProviderConfig;

import jakarta.annotation.Nonnull;
import jakarta.inject.Inject;
import jakarta.inject.Provider;

import lombok.NonNull;

@LogicForConfig(ContextDataStringValueProviderConfig.class)
public class ContextDataStringValueProvider implements ValueProvider<String> {

    @NonNull private final Provider<GenericContextDataValueProvider<String>> provider;

    @Inject
    public ContextDataStringValueProvider(@Nonnull Provider<GenericContextDataValueProvider<String>> provider) {
        this.provider = provider;
    }

    @Override
    public String getValue() {
        // Fetches the generic provider from the injected Provider on every call. A null result or
        // a FailureException therefore comes straight from the generic lookup.
        return provider.get().getValue();
    }

}
