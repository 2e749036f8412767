package com.taldezo.iam.plugin.framework.misc.config;

import com.taldezo.iam.plugin.api.config.PluginConfiguration;
import com.taldezo.iam.plugin.framework.application.configuration.MutablePluginConfiguration;

import java.util.Set;

/**
 * Manages plugin configurations.
 */
public interface PluginConfigurationOwner {

    /**
     * Removes a single plugin configuration, with flags for unregistering its properties and for
     * ignoring its parent. Callers must be ready for the IllegalStateException the signature
     * declares.
     */
    void removePluginConfiguration(PluginConfiguration pluginConfiguration, boolean unregisterProperties,
                                   boolean ignoreParent) throws IllegalStateException;

    /**
     * Removes plugin configurations.
     * For each plugin configuration, all of their nested configurations are removed if possible.
     *
     * @param localUid                 The local UIDs of the plug-ins.
     * @param selectedForRemovalUuids  The plug-in configurations to be removed.
     * @param nestedShallRemain        whether the nested configurations shall remain
     */
    void removePluginConfigurationAndUnusedContainedPlugins(Set<String> localUid,
                                                            Set<PluginConfiguration> selectedForRemovalUuids,
                                                            boolean nestedShallRemain);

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
