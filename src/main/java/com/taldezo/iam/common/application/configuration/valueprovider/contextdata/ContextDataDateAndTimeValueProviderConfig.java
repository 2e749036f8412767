/*
 * Holds the settings for a plugin that reads a date-and-time value from one named user context
 * data item. Lombok supplies the getters, builder and both constructors. The class is final,
 * unlike the boolean, integer and string siblings, so it cannot be subclassed. It stores only the
 * item reference and the mandatory flag, and it does no lookup or validation itself.
 */
package com.taldezo.iam.common.application.configuration.valueprovider.contextdata;

import com.taldezo.iam.common.api.application.configuration.valueprovider.DateAndTimeValueProviderConfig;
import com.taldezo.iam.core.application.configuration.contextdata.DateAndTimeContextDataItemNameConfig;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.BooleanProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;

/**
 * Returns the date and time value contained in the specified context data item of the user.
 */
@Plugin(
    displayName = "Date And Time Context Data Value Provider",
    description = "<p>Provides the date and time value contained in the specified context data item of the user.</p>\n"
                  + "<p>Make sure the configured context data item is also configured on the user persister.</p>"
)
@Getter
@Builder
@NoArgsConstructor
@AllArgsConstructor
public final class ContextDataDateAndTimeValueProviderConfig implements DateAndTimeValueProviderConfig {

    /**
     * The date-and-time item name type keeps this provider from pointing at an item of another
     * type. The field is left null when an instance comes from the no-argument constructor, or
     * from a builder that never sets it.
     */
    @PluginProperty(
            optional = false,
            description = "Context data field whose value will be returned."
    )
    private DateAndTimeContextDataItemNameConfig contextDataField;

    /**
     * The mandatory flag defaults to false through Java's field default. That holds whether the
     * object comes from the no-argument constructor or from a builder without this setting,
     * matching defaultValue = "false".
     */
    @BooleanProperty(
            optional = true,
            defaultValue = "false",
            description = "<p>If enabled, the value provided by this context data item is not allowed to be null.</p>\n"
                          + "<p>If this option is enabled and the context data item is null (e.g. if the configured context data is not\n"
                          + "configured on the user persister), an exception will be thrown at runtime.</p>"
    )
    private boolean mandatory;
}
