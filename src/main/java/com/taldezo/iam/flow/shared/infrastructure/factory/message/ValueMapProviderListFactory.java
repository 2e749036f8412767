/*
 * Converts a list of value provider configs into one ValueMapProviderList by resolving each config
 * to its logic object through PluginConfigToLogic. The message provider modules call it.
 */
package com.taldezo.iam.flow.shared.infrastructure.factory.message;

import com.taldezo.iam.base.api.infrastructure.plugin.PluginConfigToLogic;
import com.taldezo.iam.flow.api.application.configuration.valueprovider.ValueMapProviderConfig;
import com.taldezo.iam.flow.shared.api.domain.model.valueprovider.ValueMapProvider;
import com.taldezo.iam.flow.shared.domain.model.valueprovider.ValueMapProviderList;

import java.util.List;

public final class ValueMapProviderListFactory {

    /**
     * Static helper only; the private constructor blocks instantiation.
     */
    private ValueMapProviderListFactory() {
    }

    public static ValueMapProviderList valueMapProviderList(List<ValueMapProviderConfig> configs, PluginConfigToLogic toLogic) {
        // The order of the configs is kept, an empty list gives an empty ValueMapProviderList, and
        // Stream.toList returns an unmodifiable list. The type witness makes getLogic return
        // ValueMapProvider.
        return new ValueMapProviderList(configs.stream()
                .map(valueMapProviderConfig -> toLogic.<ValueMapProvider>getLogic(valueMapProviderConfig))
                .toList()
        );
    }
}
