/*
 * Holds the settings for a plugin that reads a boolean from one named user context data item.
 * Lombok generates getters, a builder, and no-argument and all-argument constructors, so instances
 * can be built in code or created empty and filled afterwards. The object carries only two pieces
 * of data: which item to read and whether a null value is allowed.
 */
package com.taldezo.iam.common.application.configuration.valueprovider.contextdata;

import com.taldezo.iam.common.api.application.configuration.valueprovider.BooleanValueProviderConfig;
import com.taldezo.iam.core.application.configuration.contextdata.BooleanContextDataItemNameConfig;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.BooleanProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;

/**
 * Returns the boolean value contained in the specified context data item of the user.
 */
@Plugin(
    displayName = "Boolean Context Data Value Provider",
    description = "<p>Provides the boolean value contained in the specified context data item of the user.</p>\n"
                  + "<p>Make sure the configured context data item is also configured on the user persister.</p>"
)
@Getter
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class ContextDataBooleanValueProviderConfig implements BooleanValueProviderConfig {

    /**
     * The boolean-specific item name type ties this provider to boolean items. Nothing in this
     * class rejects null, so the no-argument constructor, or a builder that never sets this field,
     * leaves it null despite optional = false.
     */
    @PluginProperty(
        optional = false,
        description = "Context data field whose value will be returned."
    )
    private BooleanContextDataItemNameConfig contextDataField;

    /**
     * A Java boolean field starts as false. The no-argument constructor and a builder that skips
     * this field therefore both match the declared default of false.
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
