/*
 * Returns the fixed integer held in its config. The builder and the injected constructor both just
 * keep the config. The value is read from the config on each call rather than copied at
 * construction.
 */
package com.taldezo.iam.common.domain.model.valueprovider;

import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.common.api.domain.model.valueprovider.ValueProvider;
import com.taldezo.iam.common.application.configuration.valueprovider.IntegerStaticValueProviderConfig;

import jakarta.inject.Inject;

import lombok.Builder;

@Builder
@LogicForConfig(IntegerStaticValueProviderConfig.class)
public final class IntegerStaticValueProvider implements ValueProvider<Integer> {

    private IntegerStaticValueProviderConfig config;

    @Inject
    public IntegerStaticValueProvider(IntegerStaticValueProviderConfig config) {
        this.config = config;
    }

    @Override
    public Integer getValue() {
        return config.getValue();
    }
}
