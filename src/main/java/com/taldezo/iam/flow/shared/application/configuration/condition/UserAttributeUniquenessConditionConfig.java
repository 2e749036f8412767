/*
 * Configures a condition that checks whether a context-data value belongs to the current user
 * alone. It pairs the name of a context-data item with a string provider for the value to check;
 * both are required, and Lombok generates getters, a builder and both constructors.
 */
package com.taldezo.iam.flow.shared.application.configuration.condition;

import com.taldezo.iam.common.api.application.configuration.valueprovider.StringValueProviderConfig;
import com.taldezo.iam.core.application.configuration.contextdata.ContextDataItemNameConfig;
import com.taldezo.iam.flow.api.application.configuration.selection.FlowConditionConfig;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;

@Plugin(description = "Condition that is fulfilled if the current user is the only one with the configured "
        + "context-data value.",
        displayName = "User Attribute Is Unique")
@Getter
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class UserAttributeUniquenessConditionConfig implements FlowConditionConfig {
    @PluginProperty(description = "The user attribute that is verified for uniqueness.", optional = false)
    private ContextDataItemNameConfig userAttribute;

    /**
     * Supplies the value checked for the attribute named above, so the two fields are only
     * meaningful together.
     */
    @PluginProperty(description = "The value of the user attribute that is verified for uniqueness.", optional = false)
    private StringValueProviderConfig attributeValueProvider;
}
