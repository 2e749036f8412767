/*
 * Flattens one property configuration, together with its plugin configuration and context, into
 * getters for a display row. These getters return the plugin's class and display name, the context
 * name, and the property's display name. Equality treats the plugin and property configurations as
 * the same only when they are the same objects, while the context is compared by value.
 */
package com.taldezo.iam.plugin.configeditor.data;

import com.taldezo.iam.plugin.api.config.ConfigurationContext;
import com.taldezo.iam.plugin.api.property.PropertyConfiguration;
import com.taldezo.iam.plugin.api.util.PropertyDisplayNameReader;
import com.taldezo.iam.plugin.framework.application.configuration.MutablePluginConfiguration;
import com.taldezo.iam.plugin.framework.misc.config.PropertyConfigurationWithPluginConfiguration;

import lombok.Getter;

import java.util.Objects;

/**
 * Bean class for environment-specific properties, required to format nested data.
 */
public class EnvironmentSpecificPropertyBean {

    @Getter
    private final MutablePluginConfiguration pluginConfiguration;
    @Getter
    private final PropertyConfiguration propertyConfiguration;
    @Getter
    private final ConfigurationContext configurationContext;

    public EnvironmentSpecificPropertyBean(PropertyConfigurationWithPluginConfiguration property) {
        // Assumes the plugin configuration is mutable; any other implementation causes a
        // ClassCastException here.
        pluginConfiguration = (MutablePluginConfiguration) property.getPluginConfiguration();
        propertyConfiguration = property.getPropertyConfiguration();
        configurationContext = property.getConfigurationContext();
    }

    public String getPluginNameAndId() {
        return pluginConfiguration.getClassNameAndDisplayName();
    }

    public String getContextName() {
        return configurationContext.toString();
    }

    public String getPropertyName() {
        // The display name is read through the owning plugin configuration, keyed by the raw
        // property name.
        return PropertyDisplayNameReader.propertyDisplayName(pluginConfiguration,
                propertyConfiguration.getName());
    }

    /**
     * Plugin and property configurations are compared by identity, the context by equality.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o != null && getClass() == o.getClass()) {
            EnvironmentSpecificPropertyBean that = (EnvironmentSpecificPropertyBean) o;
            // Two beans holding distinct but equal configuration objects are therefore unequal.
            return pluginConfiguration == that.pluginConfiguration
                    && propertyConfiguration == that.propertyConfiguration
                    && Objects.equals(configurationContext, that.configurationContext);
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Uses identity hashes for the two identity-compared fields, so hashCode stays consistent
        // with equals.
        return Objects.hash(System.identityHashCode(pluginConfiguration),
                System.identityHashCode(propertyConfiguration), Objects.hashCode(configurationContext));
    }
}
