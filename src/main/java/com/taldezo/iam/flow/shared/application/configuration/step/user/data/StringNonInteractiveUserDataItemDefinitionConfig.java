package com.taldezo.iam.flow.shared.application.configuration.step.user.data;

import com.taldezo.iam.common.api.application.configuration.valueprovider.StringValueProviderConfig;
import com.taldezo.iam.core.application.configuration.contextdata.StringContextDataItemNameConfig;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.NoArgsConstructor;

/**
 * Non-interactive user context data item that stores a string value.
 */

@Plugin(
        displayName = "String Context Data",
        description = "Non-interactive user context data item that stores a string value."

)
@Builder
@NoArgsConstructor
@AllArgsConstructor
public final class StringNonInteractiveUserDataItemDefinitionConfig implements NonInteractiveUserDataItemDefinitionConfig {

    /**
     * The name of the context data where the value will be stored.
     *
     * @return value of context field name config
     */
    @PluginProperty(
            optional = false,
            displayName = "Context Data Item Name",
            description = "The name of the context data where the value will be stored."
    )
    private StringContextDataItemNameConfig contextDataItemNameConfig;

    /**
     * Provides the string value for the context data.
     *
     * @return string value of value provider config
     */
    @PluginProperty(
            optional = false,
            displayName = "String Value Provider",
            description = "Provides the string value for the context data."
    )
    private StringValueProviderConfig valueProviderConfig;

    @Override
    public String getContextDataName() {
        // Delegates to the name config, so contextDataItemNameConfig must be set. If it is null,
        // this call throws NullPointerException.
        return contextDataItemNameConfig.getContextDataName();
    }

    /**
     * Exposes the whole name config rather than only the resolved name. The Integer variant offers
     * no such getter.
     */
    public StringContextDataItemNameConfig getContextDataItemNameConfig() {
        return contextDataItemNameConfig;
    }

    /**
     * Narrows the interface's return type to StringValueProviderConfig, which Java allows as a
     * covariant return.
     */
    @Override
    public StringValueProviderConfig getValueProviderConfig() {
        return valueProviderConfig;
    }
}
