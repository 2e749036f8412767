/*
 * Stores a new configuration, the property to connect it to and the value to set, and applies both
 * steps in execute. For a single plugin property, the value is the configuration itself. For list
 * and map properties, the caller passes the whole new collection, which already contains the
 * configuration.
 */
package com.taldezo.iam.plugin.configeditor.command;

import com.taldezo.iam.plugin.configeditor.data.ConfigurableProperty;
import com.taldezo.iam.plugin.framework.application.configuration.MutablePluginConfiguration;
import com.taldezo.iam.plugin.framework.misc.config.PluginConfigurationDictionary;

/**
 * Adds a new plugin configuration to the dictionary and connects it to a plugin property, list
 * or map property.
 */
public final class CreateNewConnectedPluginConfigurationCommand {

    private final PluginConfigurationDictionary dictionary;
    private final MutablePluginConfiguration newPluginConfiguration;
    private final ConfigurableProperty property;
    private final Object newPropertyValue;

    /**
     * Connects the new configuration as the value of a plugin property.
     */
    public CreateNewConnectedPluginConfigurationCommand(PluginConfigurationDictionary dictionary,
            MutablePluginConfiguration newPluginConfiguration, ConfigurableProperty property) {
        // The new configuration doubles as the property value, which suits a single plugin
        // property.
        this(dictionary, newPluginConfiguration, property, newPluginConfiguration);
    }

    /**
     * @param newPropertyValue the list or map value of the property, already holding the new configuration
     */
    public CreateNewConnectedPluginConfigurationCommand(PluginConfigurationDictionary dictionary,
            MutablePluginConfiguration newPluginConfiguration, ConfigurableProperty property, Object newPropertyValue) {
        this.dictionary = dictionary;
        this.newPluginConfiguration = newPluginConfiguration;
        this.property = property;
        this.newPropertyValue = newPropertyValue;
    }

    public void execute() {
        // The configuration is registered before the property change, so when setValue runs, the
        // configuration is already in the dictionary.
        dictionary.addPluginConfiguration(newPluginConfiguration);
        // The whole value replaces the property's value. For list and map properties, the
        // collection passed in must therefore hold every entry the property should keep.
        property.setValue(newPropertyValue);
    }
}
