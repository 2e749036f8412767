package com.taldezo.iam.plugin.framework.misc.config;

import com.taldezo.iam.plugin.api.config.PluginConfiguration;
import com.taldezo.iam.plugin.framework.application.configuration.MutablePluginConfiguration;

import java.util.Set;

/**
 * Manages plugin configurations.
 */
public interface PluginConfigurationOwner {

    /**
     * Removes a single plugin configuration, with flags for deleting its descendants and its
     * contained plugins. Callers must be ready for the IllegalStateException the signature
     * declares.
     */
    void removePluginConfiguration(PluginConfiguration pluginConfiguration, boolean deleteDescendant,
                                   boolean deleteContainedPlugins) throws IllegalStateException;

    /**
     * Removes plugin configurations.
     * For each plugin configuration, all of their nested configurations are removed if possible.
     *
     * @param rootPluginIdentifiers    The identifiers of the first-level (root) plug-ins.
     * @param pluginsToDelete          The plug-in configurations to be removed.
     * @param deleteDescendant         whether the descendants of the configurations shall also be deleted
     */
    void removePluginConfigurationAndUnusedContainedPlugins(Set<String> rootPluginIdentifiers,
                                                            Set<PluginConfiguration> pluginsToDelete,
                                                            boolean deleteDescendant);

    /**
     * Notifies the plugin property change to all interested parties.
     *
     * @param event The event to handle.
     */
    void handlePluginPropertyConfigurationChanged(PluginConfigurationPropertyChangedEvent event);

    /**
     * Handles a configuration moving to another parent. The event carries the old and the new
     * parent, and either may be null because the event does not check them.
     */
    void handlePluginConfigurationParentChanged(PluginConfigurationParentChangedEvent event);

    /**
     * Creates a synthetic plugin configuration for the given default plugin class.
     *
     * @param defaultPlugin The plugin class to create a synthetic plugin configuration for.
     * @return The synthetic plugin configuration.
     */
    MutablePluginConfiguration createSyntheticPlugin(Class<?> defaultPlugin);
}
