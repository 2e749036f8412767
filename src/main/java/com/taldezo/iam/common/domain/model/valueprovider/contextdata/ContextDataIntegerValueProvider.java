/*
 * Supplies an Integer read from the current user's context data. It does this by handing each call
 * to a generic context data provider that the injector supplies. The LogicForConfig annotation
 * links this class to its Integer config type, which is how the plugin setup picks it.
 */
package com.taldezo.iam.common.domain.model.valueprovider.contextdata;

import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.common.api.domain.model.valueprovider.ValueProvider;
import com.taldezo.iam.common.application.configuration.valueprovider.contextdata.ContextDataIntegerValueProviderConfig;

import jakarta.annotation.Nonnull;
import jakarta.inject.Inject;
import jakarta.inject.Provider;

import lombok.NonNull;

@LogicForConfig(ContextDataIntegerValueProviderConfig.class)
public class ContextDataIntegerValueProvider implements ValueProvider<Integer> {

    @NonNull private final Provider<GenericContextDataValueProvider<Integer>> provider;

    @Inject
    public ContextDataIntegerValueProvider(@Nonnull Provider<GenericContextDataValueProvider<Integer>> provider) {
        this.provider = provider;
    }

    @Override
    public Integer getValue() {
        // Fetches the generic provider from the injected Provider on every call. The result is
        // boxed and may be null when the item is absent and optional.
        return provider.get().getValue();
    }

}
