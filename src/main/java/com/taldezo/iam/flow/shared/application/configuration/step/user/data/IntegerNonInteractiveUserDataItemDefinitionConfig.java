/*
 * Holds the two required plugin properties of an integer context data item, a name config and an
 * integer value provider, and exposes them through the generic
 * NonInteractiveUserDataItemDefinitionConfig contract. Callers read the name and the provider
 * without knowing the value type.
 */
package com.taldezo.iam.flow.shared.application.configuration.step.user.data;

import com.taldezo.iam.common.api.application.configuration.valueprovider.IntegerValueProviderConfig;
import com.taldezo.iam.common.api.application.configuration.valueprovider.ValueProviderConfig;
import com.taldezo.iam.core.application.configuration.contextdata.IntegerContextDataItemNameConfig;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.NoArgsConstructor;

/**
 * Non-interactive user context data item that stores an integer value.
 */
@Plugin(
        displayName = "Integer Context Data",
        description = "Non-interactive user context data item that stores an integer value."
)
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class IntegerNonInteractiveUserDataItemDefinitionConfig implements NonInteractiveUserDataItemDefinitionConfig {

    /**
     * The name of the context data where the value will be stored.
     */
    @PluginProperty(
            optional = false,
            description = "The name of the context data where the value will be stored."
    )
    private IntegerContextDataItemNameConfig contextDataField;
    /**
     * Provides the value for the context data.
     */
    @PluginProperty(
            optional = false,
            description = "Provides the value for the context data."
    )
    private IntegerValueProviderConfig valueProvider;


    @Override
    public String getContextDataName() {
        // The name is resolved from the nested config on every call, so a field left null by the
        // no-arg constructor throws NullPointerException here.
        return contextDataField.getContextDataName();
    }

    @Override
    public ValueProviderConfig getValueProviderConfig() {
        // The provider is returned under the wider ValueProviderConfig type. The string variant
        // instead narrows its return type to its own provider config.
        return valueProvider;
    }
}
