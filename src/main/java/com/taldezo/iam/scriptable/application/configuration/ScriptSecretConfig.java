/*
 * Plugin configuration for one named secret. The identifier's property name is exposed as a
 * constant for validators, and the value is kept out of toString.
 */
package com.taldezo.iam.scriptable.application.configuration;

import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.ToString;

/**
 * A secret string that a script reads with <code>iam.secrets:get(identifier)</code>.
 */
@Builder
@Getter
@ToString
@NoArgsConstructor
@AllArgsConstructor
@Plugin(description = "A secret string made available to the script. The script reads it with <code>iam.secrets:get(identifier)</code>.",
        displayName = "Script Secret")
public final class ScriptSecretConfig {

    /**
     * Must equal the identifier field's name, because ScriptSecretUniquenessConfigValidator reads
     * the property by this string.
     */
    public static final String IDENTIFIER_PROPERTY = "identifier";

    @StringProperty(description = "The identifier with which the script references the secret. It must be unique within the step.",
            optional = false)
    private String identifier;

    /**
     * Excluded so that toString shows the identifier but not the value. The value is also flagged
     * as sensitive to the plugin framework, though the getter still returns it.
     */
    @ToString.Exclude
    @StringProperty(description = "The secret value.", optional = false, isSensitive = true)
    private String secret;
}
