/*
 * Reusable plugin configuration that names a Boolean context data field;
 * BooleanContextDataItemConfig embeds it and derives its context data name and, when no column is
 * set, its database column name from it.
 */
package com.taldezo.iam.core.application.configuration.contextdata;

import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.NoArgsConstructor;

@Plugin(
        description = "Context Data item of type Boolean.",
        displayName = "Boolean Context Data Item Name"
)
@Builder
@AllArgsConstructor
@NoArgsConstructor
public final class BooleanContextDataItemNameConfig implements ContextDataItemNameConfig {

    @StringProperty(description = "The name of the context data field under which the boolean value is stored.",
            exampleValues = {"locked", "valid", "self_registered"}, optional = false)
    private String contextDataName;

    @Override
    public String getContextDataName() {
        // Returns null for a config made with the empty constructor.
        return contextDataName;
    }
}
