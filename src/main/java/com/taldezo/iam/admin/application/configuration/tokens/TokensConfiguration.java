/*
 * Configures the admin application's token managers, which each expose a TokenDataProvider. The
 * list is required and must have at least one element. validateManagers, marked
 * @ConfigurationValidator, rejects any configuration in which two managers share a plugin class
 * display name.
 */
package com.taldezo.iam.admin.application.configuration.tokens;

import com.taldezo.iam.plugin.api.annotation.config.ConfigurationValidator;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.PluginListProperty;
import com.taldezo.iam.plugin.api.config.ConfigurationContext;
import com.taldezo.iam.plugin.api.config.ConfigurationEnvironment;
import com.taldezo.iam.plugin.api.config.Environment;
import com.taldezo.iam.plugin.api.config.PluginConfiguration;
import com.taldezo.iam.plugin.api.exception.PropertyConfigurationException;
import com.taldezo.iam.plugin.api.valuereader.PluginListPropertyValueReader;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.NoArgsConstructor;
import lombok.Singular;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Holds the configuration of all token management aspects.
 */
@Plugin(description = "Configuration of tokens, i.e. management of tokens.")
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class TokensConfiguration {

    @PluginListProperty(description = "Token managers for the Adminapp.", optional = false, minElements = 1)
    @Singular
    private List<TokenManager> tokenManagers;

    public static final String TOKEN_MANAGERS_PROPERTY = "tokenManagers";

    @ConfigurationValidator
    static void validateManagers(PluginConfiguration config, ConfigurationEnvironment env, ConfigurationContext context,
        Environment validationEnvironment) throws PropertyConfigurationException {
        // Reads the effective plugin configurations of the list rather than built TokenManager
        // objects, so the check runs on configuration alone.
        List<PluginConfiguration> tokenManagers =
            PluginListPropertyValueReader.effectivePluginListPropertyValue(config, TOKEN_MANAGERS_PROPERTY, env, context);
        // Counts entries per display name and keeps the names counted more than once. For example,
        // display names [A, B, A] give {A=2, B=1} and therefore {A}. Two different classes that
        // share a display name also count as duplicates.
        Set<String> duplicateManagers = tokenManagers.stream()
            .map(PluginConfiguration::getPluginClassDisplayName)
            .collect(Collectors.groupingBy(c -> c, Collectors.counting()))
            .entrySet()
            .stream()
            .filter(p -> p.getValue() > 1)
            .map(Map.Entry::getKey)
            .collect(Collectors.toSet());
        // The message joins every duplicate name with commas, in the unspecified order of the
        // collected set, and names the offending property.
        if (!duplicateManagers.isEmpty()) {
            throw new PropertyConfigurationException(config, env, context,
                "It is not allowed to have more than one Token Manager of the same plugin type. "
                    + "Found multiple managers of type: " + String.join(", ", duplicateManagers),
                TOKEN_MANAGERS_PROPERTY);
        }
    }

    public List<TokenManager> getTokenManagers() {
        return tokenManagers;
    }

}
