/*
 * Returns the fixed string held in its config. The builder and the injected constructor both just
 * keep the config. The value is read from the config on each call rather than copied at
 * construction.
 */
package com.taldezo.iam.common.domain.model.valueprovider;

import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.common.api.domain.model.valueprovider.ValueProvider;
import com.taldezo.iam.common.application.configuration.valueprovider.StringStaticValueProviderConfig;

import jakarta.inject.Inject;

import lombok.Builder;

@Builder
@LogicForConfig(StringStaticValueProviderConfig.class)
public final class StringStaticValueProvider implements ValueProvider<String> {
    private StringStaticValueProviderConfig config;

    @Inject
    public StringStaticValueProvider(StringStaticValueProviderConfig config) {
        this.config = config;
    }

    @Override
    public String getValue() {
        return config.getValue();
    }
}
