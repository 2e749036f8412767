/*
 * Plugin configuration pairing a value type with a required flag. MapScriptOutputTypeConfig uses
 * it for each entry of a key-value declaration.
 */
package com.taldezo.iam.scriptable.application.configuration;

import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.BooleanProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;

/**
 * One declared output of a script: the type of its value and whether the script must return it.
 */
@Builder
@Getter
@NoArgsConstructor
@AllArgsConstructor
@Plugin(description = "Declares the type of a value returned by the script and whether the script must return it.",
        displayName = "Script Expected Output")
public final class ScriptExpectedOutputTypeConfig {

    /**
     * Any supported type is allowed, so a declared map entry can itself be a list or a nested map.
     * It is declared mandatory, but the builder can leave it null.
     */
    @PluginProperty(description = "The type of the value.", displayName = "Output Type", optional = false)
    private SupportedScriptOutputTypeConfig outputType;

    /**
     * Defaults to true in configuration, but a builder call that leaves it unset gives false.
     */
    @BooleanProperty(description = "If enabled, the script must return this value. Otherwise it may be left out.",
            defaultValue = "true", optional = true)
    private boolean required;
}
