/*
 * Plugin configuration for a list output whose element type is itself any supported output type,
 * so lists can hold lists or maps, for example a list of maps.
 */
package com.taldezo.iam.scriptable.application.configuration;

import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;

/**
 * A list returned by a script whose elements all have the same type.
 */
@Builder
@Getter
@NoArgsConstructor
@AllArgsConstructor
@Plugin(description = "A list returned by the script (a Lua table with the keys 1 to n). All elements must have the configured type. "
        + "An empty table is accepted as an empty list.",
        displayName = "List Script Output Type")
public final class ListScriptOutputTypeConfig implements SupportedScriptOutputTypeConfig {

    /**
     * Declared mandatory for configuration, but the builder and the no-argument constructor can
     * still leave it null.
     */
    @PluginProperty(description = "The type of the list elements.", optional = false, displayName = "Element Type")
    private SupportedScriptOutputTypeConfig type;
}
