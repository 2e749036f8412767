/*
 * Plugin configuration for a single scalar output, whose kind is chosen from
 * SimpleScriptValueType.
 */
package com.taldezo.iam.scriptable.application.configuration;

import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.EnumProperty;
import com.taldezo.iam.scriptable.domain.model.SimpleScriptValueType;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;

/**
 * A single string, number, integer or boolean returned by a script.
 */
@Builder
@Getter
@NoArgsConstructor
@AllArgsConstructor
@Plugin(description = "A simple value returned by the script: a string, a number, an integer (a number without fractional part) or a boolean.",
        displayName = "Simple Script Output Type")
public final class SimpleScriptOutputTypeConfig implements SupportedScriptOutputTypeConfig {

    /**
     * Declared mandatory for configuration, but the builder can still leave it null. Unlike list
     * and map outputs, this type holds no nested output type, so nesting of output types ends
     * here.
     */
    @EnumProperty(description = "The type of the value.", optional = false)
    private SimpleScriptValueType type;
}
