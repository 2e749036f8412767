/*
 * Configures one user data item set without user interaction by pairing a boolean context data
 * name with a boolean value provider; Lombok generates the getters, the builder and both
 * constructors.
 */
package com.taldezo.iam.flow.shared.application.configuration.step.user.data;

import com.taldezo.iam.common.api.application.configuration.valueprovider.BooleanValueProviderConfig;
import com.taldezo.iam.core.application.configuration.contextdata.BooleanContextDataItemNameConfig;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;

@Getter
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Plugin(displayName = "Boolean Context Data",
        description = "Non-interactive user context data item that stores a boolean value.")
public final class BooleanNonInteractiveUserDataItemDefinitionConfig implements NonInteractiveUserDataItemDefinitionConfig
{
    /**
     * The name comes from the nested name config, so contextDataItemNameConfig must be set first;
     * on a bare no-args instance this call throws NullPointerException.
     */
    @Override
    public String getContextDataName()
    {
        return contextDataItemNameConfig.getContextDataName();
    }

    @PluginProperty(optional = false,
            description = "The name of the context data where the value will be stored.")
    private BooleanContextDataItemNameConfig contextDataItemNameConfig;

    /**
     * The provider is boolean-typed like the name config, so the value it supplies matches the
     * type of the named context data.
     */
    @PluginProperty(optional = false,
            description = "Provides the value for the context data.")
    private BooleanValueProviderConfig valueProviderConfig;
}
