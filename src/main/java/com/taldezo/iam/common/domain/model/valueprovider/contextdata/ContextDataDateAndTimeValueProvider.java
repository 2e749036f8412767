/*
 * Supplies a Date read from the current user's context data. It does this by handing each call to
 * a generic context data provider that the injector supplies. The LogicForConfig annotation ties
 * this class to its date-and-time config type, which is how the plugin setup picks it.
 */
package com.taldezo.iam.common.domain.model.valueprovider.contextdata;

import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.common.api.domain.model.valueprovider.ValueProvider;
import com.taldezo.iam.common.application.configuration.valueprovider.contextdata.ContextDataDateAndTimeValueProviderConfig;

import jakarta.annotation.Nonnull;
import jakarta.inject.Inject;
import jakarta.inject.Provider;

import java.util.Date;

import lombok.NonNull;

@LogicForConfig(ContextDataDateAndTimeValueProviderConfig.class)
public class ContextDataDateAndTimeValueProvider implements ValueProvider<Date> {

    @NonNull private final Provider<GenericContextDataValueProvider<Date>> provider;

    @Inject
    public ContextDataDateAndTimeValueProvider(@Nonnull Provider<GenericContextDataValueProvider<Date>> provider) {
        this.provider = provider;
    }

    @Override
    public Date getValue() {
        // Gets the generic provider from the injected Provider on each call. A missing value
        // therefore gives null, or a FailureException when the item is mandatory.
        return provider.get().getValue();
    }

}
