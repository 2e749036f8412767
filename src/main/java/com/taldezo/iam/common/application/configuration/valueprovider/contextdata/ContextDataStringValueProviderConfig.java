/*
 * Holds the settings for a plugin that reads a string from one named user context data item.
 * Lombok generates getters, a builder and both constructors. Unlike its boolean, integer and
 * date-and-time siblings, it implements three config interfaces. The same instance can therefore
 * be supplied where a string value provider, a user information provider or a
 * username-to-propagate provider config is expected. It stores only the item reference and the
 * mandatory flag.
 */
package com.taldezo.iam.common.application.configuration.valueprovider.contextdata;

import com.taldezo.iam.common.api.application.configuration.valueprovider.StringValueProviderConfig;
import com.taldezo.iam.common.api.application.configuration.valueprovider.UserInformationProviderConfig;
import com.taldezo.iam.common.api.application.configuration.valueprovider.UsernameToPropagateProviderConfig;
import com.taldezo.iam.core.application.configuration.contextdata.StringContextDataItemNameConfig;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.BooleanProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;

/**
 * Returns the string value contained in the specified context data item of the user.
 */
@Plugin(
    displayName = "String Context Data Value Provider",
    description = "<p>Provides the string value contained in the specified context data item of the user.</p>\n"
                  + "<p>Make sure the configured context data item is also configured on the user persister.</p>"
)
@Getter
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class ContextDataStringValueProviderConfig
    implements StringValueProviderConfig, UserInformationProviderConfig, UsernameToPropagateProviderConfig {

    /**
     * The string item name type restricts this field to string items. Because every role this
     * class serves shares this one field, all three uses read the same item. The field stays null
     * unless it is set through the builder, the all-argument constructor or some other assignment.
     */
    @PluginProperty(
        optional = false,
        description = "Context data field whose value will be returned."
    )
    private StringContextDataItemNameConfig contextDataField;

    /**
     * The mandatory flag is shared by all three interface roles. Java's default of false lines up
     * with the declared defaultValue when the flag is not set.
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
