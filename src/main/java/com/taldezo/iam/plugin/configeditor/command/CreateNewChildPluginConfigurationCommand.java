/*
 * Holds a dictionary and a new child configuration, and registers the child as a configuration
 * tree root only when execute runs. Constructing the command has no effect on the dictionary.
 */
package com.taldezo.iam.plugin.configeditor.command;

import com.taldezo.iam.plugin.framework.application.configuration.MutablePluginConfiguration;
import com.taldezo.iam.plugin.framework.misc.config.PluginConfigurationDictionary;

/**
 * Adds a new child (inheriting) plugin configuration. Its parent is set by the dialog that created
 * it; nothing references the child yet, so it becomes a configuration tree root.
 */
public final class CreateNewChildPluginConfigurationCommand {

    private final PluginConfigurationDictionary dictionary;
    private final MutablePluginConfiguration newChildConfiguration;

    public CreateNewChildPluginConfigurationCommand(PluginConfigurationDictionary dictionary,
            MutablePluginConfiguration newChildConfiguration) {
        this.dictionary = dictionary;
        this.newChildConfiguration = newChildConfiguration;
    }

    public void execute() {
        // Only registration happens here; unlike the connected variant, no property value is set.
        dictionary.addConfigTreeRootPluginConfiguration(newChildConfiguration);
    }
}
