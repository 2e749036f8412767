/*
 * Configures a non-interactive user data item that writes a date-and-time value into named context
 * data, pairing a date-and-time name config with a matching value provider; Lombok generates the
 * accessors, the builder and both constructors.
 */
package com.taldezo.iam.flow.shared.application.configuration.step.user.data;

import com.taldezo.iam.common.api.application.configuration.valueprovider.DateAndTimeValueProviderConfig;
import com.taldezo.iam.core.application.configuration.contextdata.DateAndTimeContextDataItemNameConfig;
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
@Plugin(displayName = "Date And Time Context Data",
        description = "Non-interactive user context data item that stores a date and time value.")
public final class DateAndTimeNonInteractiveUserDataItemDefinitionConfig implements NonInteractiveUserDataItemDefinitionConfig
{
    /**
     * The name is read through the nested name config, so that field must be set before this is
     * called or a NullPointerException follows.
     */
    @Override
    public String getContextDataName()
    {
        return contextDataItemNameConfig.getContextDataName();
    }

    /**
     * The field is required and typed for date-and-time data, so only a name config of that kind
     * fits here.
     */
    @PluginProperty(optional = false,
            displayName = "Context Data Item Name",
            description = "The name of the context data where the value will be stored.")
    private DateAndTimeContextDataItemNameConfig contextDataItemNameConfig;

    /**
     * The provider type matches the name config above, so the stored value has the data type its
     * target expects.
     */
    @PluginProperty(optional = false,
            displayName = "Date And Time Value Provider",
            description = "Provides the date and time value for the context data.")
    private DateAndTimeValueProviderConfig valueProviderConfig;
}
