/*
 * Registers a new plugin configuration in the dictionary as a root of the configuration tree, so
 * it exists without any other configuration referring to it. The dictionary and the configuration
 * are fixed at construction, and nothing changes until execute is called.
 */
package com.taldezo.iam.plugin.configeditor.command;

import com.taldezo.iam.plugin.framework.application.configuration.MutablePluginConfiguration;
import com.taldezo.iam.plugin.framework.misc.config.PluginConfigurationDictionary;

/**
 * Adds a new plugin configuration that nothing references yet, as a configuration tree root.
 */
public final class CreateNewUnconnectedPluginConfigurationCommand {

    private final PluginConfigurationDictionary dictionary;
    private final MutablePluginConfiguration newPluginConfiguration;

    public CreateNewUnconnectedPluginConfigurationCommand(PluginConfigurationDictionary dictionary,
            MutablePluginConfiguration newPluginConfiguration) {
        this.dictionary = dictionary;
        this.newPluginConfiguration = newPluginConfiguration;
    }

    public void execute() {
        dictionary.addConfigTreeRootPluginConfiguration(newPluginConfiguration);
    }
}
