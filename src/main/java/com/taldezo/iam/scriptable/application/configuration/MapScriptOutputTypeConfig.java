/*
 * Plugin configuration for a map output with two ways to declare its values. The getters never
 * return null: they give an empty map or an empty Optional, so callers check for emptiness to see
 * what is configured.
 */
package com.taldezo.iam.scriptable.application.configuration;

import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.PluginMapProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.NoArgsConstructor;

import java.util.Collections;
import java.util.Map;
import java.util.Optional;

/**
 * A map returned by a script, declared either key by key or with one type for all values.
 */
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Plugin(description = "A map returned by the script (a Lua table with string keys). Either the expected key-value pairs are declared "
        + "one by one, or all values share one uniform type and any keys are allowed. If both are configured, the key-value declaration is used.",
        displayName = "Map Script Output Type")
public final class MapScriptOutputTypeConfig implements SupportedScriptOutputTypeConfig {

    /**
     * mandatoryUnless names the uniformDeclaration field by string, so renaming that field means
     * changing this string. Each value carries its own type and required flag.
     */
    @PluginMapProperty(description = "<p>The key-value pairs expected in the map. The map must match them exactly, "
            + "except for pairs that are tagged as optional.</p>",
            displayName = "Key-Value Declaration",
            optional = true,
            mandatoryUnless = "uniformDeclaration")
    private Map<String, ScriptExpectedOutputTypeConfig> keyValueDeclaration;

    /**
     * There is no raw getter for this field; it is read only through the Optional getter below.
     */
    @PluginProperty(description = "The type of all values in the map. Used only if no key-value declaration is configured.",
            displayName = "Uniform Declaration",
            optional = true)
    private SupportedScriptOutputTypeConfig uniformDeclaration;

    /**
     * Never null: an unset declaration is an empty map.
     */
    public Map<String, ScriptExpectedOutputTypeConfig> getKeyValueDeclaration() {
        // An explicitly configured empty map and an unset one look the same to callers.
        return keyValueDeclaration == null ? Collections.emptyMap() : keyValueDeclaration;
    }

    public Optional<SupportedScriptOutputTypeConfig> getUniformDeclaration() {
        // Empty when not configured; no default value type is supplied.
        return Optional.ofNullable(uniformDeclaration);
    }
}
