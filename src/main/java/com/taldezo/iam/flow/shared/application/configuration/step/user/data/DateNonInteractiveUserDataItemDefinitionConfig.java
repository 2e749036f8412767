/*
 * Configures a non-interactive user data item that stores a date, with no time part, in named
 * context data, pairing a date name config with a date value provider; Lombok generates the
 * accessors, the builder and the constructors.
 */
package com.taldezo.iam.flow.shared.application.configuration.step.user.data;

import com.taldezo.iam.common.api.application.configuration.valueprovider.DateValueProviderConfig;
import com.taldezo.iam.core.application.configuration.contextdata.DateContextDataItemNameConfig;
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
@Plugin(displayName = "Date Context Data",
        description = "Non-interactive user context data item that stores a date value.")
public final class DateNonInteractiveUserDataItemDefinitionConfig implements NonInteractiveUserDataItemDefinitionConfig
{
    /**
     * The name config supplies the name, so it must already be set; a no-args instance whose
     * fields are still unset throws NullPointerException here.
     */
    @Override
    public String getContextDataName()
    {
        return contextDataItemNameConfig.getContextDataName();
    }

    /**
     * This field is required and typed for date context data, which keeps it apart from the
     * date-and-time variant.
     */
    @PluginProperty(optional = false,
            displayName = "Context Data Item Name",
            description = "The name of the context data where the value will be stored.")
    private DateContextDataItemNameConfig contextDataItemNameConfig;

    /**
     * The date-typed provider matches the name config above, so the value and its target agree in
     * type.
     */
    @PluginProperty(optional = false,
            displayName = "Date Value Provider",
            description = "Provides the date value for the context data.")
    private DateValueProviderConfig valueProviderConfig;
}
