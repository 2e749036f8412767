package com.taldezo.iam.plugin.framework.domain.model.verification;

import java.util.Set;

/**
 * This interface defines methods to verify if a plugin (plugin properties) is allowed to be used/configured or not.
 */
public interface PluginClassLicenseVerifier {
    /**
     * Checks if a plugin is allowed to be used given the current
     * license. If the required annotation is not present, it is always considered "permitted".
     *
     * @return false if this plugin class is not covered by the license, true otherwise.
     */
    boolean isPluginClassCoveredByLicense(String pluginClassName);

    /**
     * Checks if the given property is permitted for configuration
     *
     * @return false if a required tag is not present in the license for the given property, true otherwise.
     */
    boolean isPropertyLicensed(String pluginClassName, String propertyName);

    /**
     * Gets the licensing module(s) associated with the usage of a plugin class.
     *
     * @return an empty set if no licensing module is associated with this plugin class,
     * or the set of required module.
     */
    Set<String> getRequiredTagsForPluginClass(String pluginClassName);

    /**
     * Get the licensing module(s) associated with the configuration of a property.
     *
     * @param pluginPropertyName the name of the property to consider
     * @return an empty set if no licensing module is associated with this plugin configuration,
     * or the set of required association module.
     */
    Set<String> getRequiredTagsForProperty(String pluginClassName, String pluginPropertyName);
}
