/*
 * Walks the effective list of secret configurations under one property and reads each identifier
 * through the plugin value readers, using the stored environment and context. It fails on the
 * first identifier that is repeated. Identifiers are compared exactly, so values that differ only
 * in letter case count as different.
 */
package com.taldezo.iam.scriptable.application.configuration;

import com.taldezo.iam.plugin.api.config.ConfigurationContext;
import com.taldezo.iam.plugin.api.config.ConfigurationEnvironment;
import com.taldezo.iam.plugin.api.config.PluginConfiguration;
import com.taldezo.iam.plugin.api.exception.ConfigurationException;
import com.taldezo.iam.plugin.api.exception.PropertyConstraintViolationException;
import com.taldezo.iam.plugin.api.valuereader.PluginListPropertyValueReader;
import com.taldezo.iam.plugin.api.valuereader.StringPropertyValueReader;

import java.util.HashSet;
import java.util.Set;

/**
 * Checks that the script secrets configured in a list property have unique identifiers.
 */
public class ScriptSecretUniquenessConfigValidator {

    /**
     * Kept from construction and passed to every value reader call, so the checked values are the
     * effective ones for this configuration's environment and context.
     */
    private final PluginConfiguration config;
    private final ConfigurationContext context;
    private final ConfigurationEnvironment env;

    public ScriptSecretUniquenessConfigValidator(PluginConfiguration config, ConfigurationContext context,
            ConfigurationEnvironment env) {
        this.config = config;
        this.context = context;
        this.env = env;
    }

    /**
     * @param secretsPropertyName the name of the list property holding {@link ScriptSecretConfig}s
     * @throws ConfigurationException if two secrets share an identifier
     */
    public void validate(String secretsPropertyName) throws ConfigurationException {
        // Set.add returns false for an identifier already seen. For example, identifiers a, b, a
        // fail at the third entry, naming a, while a and A both pass.
        Set<String> identifiers = new HashSet<>();
        for (PluginConfiguration secret :
                PluginListPropertyValueReader.effectivePluginListPropertyValue(config, secretsPropertyName, env, context)) {
            String identifier = StringPropertyValueReader.effectiveStringConfigValue(secret,
                    ScriptSecretConfig.IDENTIFIER_PROPERTY, env, context);
            // Secrets without an identifier are reported by the mandatory-property check instead.
            if (identifier != null && !identifiers.add(identifier)) {
                // The violation is reported on the whole list property, not on the entry, and the
                // first duplicate ends the check, so a second duplicate shows up only after the
                // first is resolved.
                throw new PropertyConstraintViolationException(secretsPropertyName, config, env, context,
                        "The secret identifier \"" + identifier + "\" is used more than once.");
            }
        }
    }
}
