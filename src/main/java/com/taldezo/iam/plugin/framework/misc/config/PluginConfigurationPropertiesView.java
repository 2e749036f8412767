package com.taldezo.iam.plugin.framework.misc.config;

import com.taldezo.iam.plugin.api.config.ConfigurationEnvironment;
import com.taldezo.iam.plugin.api.config.PluginConfiguration;
import com.taldezo.iam.plugin.api.property.PluginConfigurationProperties;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import lombok.Getter;
import lombok.NonNull;
import lombok.RequiredArgsConstructor;

/**
 * Builds the effective properties of one configuration for one environment. Both inheritance
 * switches start off, and each call to one of them turns it on for all later getProperties calls.
 */
@RequiredArgsConstructor
public class PluginConfigurationPropertiesView {

    @NonNull
    private final PluginConfiguration pluginConfiguration;

    @NonNull
    private final ConfigurationEnvironment environment;

    private boolean inheritFromParent; // by default no inheritance is applied.

    @Getter
    private boolean inheritFromCommonEnvironment; // by default a single specific environment is returned.

    /**
     * Set the configuration to inherit the properties of the parent configuration.
     * By default, for non-inheriting configurations only the properties for the single environment are returned without
     * any merging.
     * @return the plugin config view with inheritFromParent updated
     */
    public PluginConfigurationPropertiesView inheritFromParent() {
        this.inheritFromParent = true;
        return this;
    }

    /**
     * Set the configuration to inherit the properties from the common environment.
     * For inheriting configurations the properties for the single environment are merged on top of the common-specific
     * properties.
     * @return the plugin config view with inheritFromCommonEnvironment updated
     */
    public PluginConfigurationPropertiesView inheritFromCommonEnvironment() {
        // Asking for common inheritance while already in the common environment leaves the flag
        // false, so the common properties are never applied twice.
        this.inheritFromCommonEnvironment = !environment.isCommonEnvironment();
        return this;
    }

    public PluginConfigurationProperties getProperties() {

        // With no inheritance, the configuration's own properties for this environment are
        // returned unmerged.
        if (!inheritFromParent && !inheritFromCommonEnvironment) {
            return pluginConfiguration.getEnvironmentSpecificProperties(environment);
        }

        PluginConfigurationProperties properties = new PluginConfigurationProperties();

        // A configuration without a parent falls through to the self-only branch even when parent
        // inheritance is requested.
        if (inheritFromParent && pluginConfiguration.hasParentConfiguration()) {

            List<PluginConfiguration> reversedParentHierarchy = getReversedParentHierarchy();

            // inherit properties from the common environment of the parents
            if (inheritFromCommonEnvironment) {
                // Order matters here. All common properties of the whole hierarchy go in first, so
                // any environment-specific value beats any common value. Example: a parent's
                // specific timeout of 5 wins over the child's common timeout of 10.
                overrideWithPropertiesFromParentHierarchy(properties, reversedParentHierarchy,
                    ConfigurationEnvironment.common());
            }
            // inherit properties from parents and finally apply the properties of the specific environment.
            overrideWithPropertiesFromParentHierarchy(properties, reversedParentHierarchy, environment);
        } else {
            // inherit properties from the common environment of the plugin configuration itself
            if (inheritFromCommonEnvironment) {
                properties.overwriteWith(
                    pluginConfiguration.getEnvironmentSpecificProperties(ConfigurationEnvironment.common()));
            }
            // now get properties of the given environment
            properties.overwriteWith(pluginConfiguration.getEnvironmentSpecificProperties(environment));
        }

        return properties;
    }

    /**
     * Later entries overwrite earlier ones, so the list order decides precedence.
     */
    private void overrideWithPropertiesFromParentHierarchy(PluginConfigurationProperties properties,
                                                           List<PluginConfiguration> reversedParentHierarchy,
                                                           ConfigurationEnvironment environment) {
        for (PluginConfiguration configuration : reversedParentHierarchy) {
            PluginConfigurationProperties environmentSpecificProperties =
                configuration.getEnvironmentSpecificProperties(environment);
            properties.overwriteWith(environmentSpecificProperties);
        }
    }

    /**
     * Returns the chain ordered topmost parent first and this configuration last. Example: C with
     * parent B, and B with parent A, gives [A, B, C].
     */
    private List<PluginConfiguration> getReversedParentHierarchy() {
        List<PluginConfiguration> parentHierarchy = new LinkedList<>();
        parentHierarchy.add(pluginConfiguration);
        PluginConfiguration current = pluginConfiguration;
        while (current.hasParentConfiguration()) {
            parentHierarchy.add(current.getParentConfiguration());
            current = current.getParentConfiguration();
        }
        // properties of the topmost parent are applied first and overwritten by properties of its descendants.
        Collections.reverse(parentHierarchy);
        return parentHierarchy;
    }

}
