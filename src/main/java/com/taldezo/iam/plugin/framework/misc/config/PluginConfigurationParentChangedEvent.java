/*
 * Event for a plugin configuration moving to another parent, carrying the old and new parent
 * beside the changed configuration;
 * PluginConfigurationOwner.handlePluginConfigurationParentChanged accepts it.
 */
package com.taldezo.iam.plugin.framework.misc.config;

import com.taldezo.iam.plugin.framework.application.configuration.MutablePluginConfiguration;

public class PluginConfigurationParentChangedEvent extends PluginConfigurationChangedEvent {

    private final MutablePluginConfiguration oldParent;

    private final MutablePluginConfiguration newParent;

    public PluginConfigurationParentChangedEvent(MutablePluginConfiguration pluginConfiguration,
                                                 MutablePluginConfiguration oldParent,
                                                 MutablePluginConfiguration newParent) {
        // Only the configuration is null-checked, by the base constructor; neither parent is
        // checked here.
        super(pluginConfiguration);
        this.oldParent = oldParent;
        this.newParent = newParent;
    }

    public MutablePluginConfiguration getOldParent() {
        return oldParent;
    }

    public MutablePluginConfiguration getNewParent() {
        return newParent;
    }
}
