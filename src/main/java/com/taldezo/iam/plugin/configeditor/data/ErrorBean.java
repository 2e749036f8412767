/*
 * Turns a ConfigurationException into a flat, read-only row of display strings: the plugin's class
 * display name and display name, the context, a description and the affected property names. For
 * property errors, the raw property names are mapped to display names by building the plugin's
 * configurable properties. If that build fails to load the plugin class, the loading message
 * becomes the description instead. Equality and hashing use the exception class plus the derived
 * strings, not the exception instance.
 */
package com.taldezo.iam.plugin.configeditor.data;

import com.taldezo.iam.plugin.api.config.ConfigurationContext;
import com.taldezo.iam.plugin.api.config.ConfigurationEnvironment;
import com.taldezo.iam.plugin.api.exception.ConfigurationException;
import com.taldezo.iam.plugin.api.exception.PluginClassLoadingException;
import com.taldezo.iam.plugin.api.exception.PropertyConfigurationException;
import com.taldezo.iam.plugin.framework.application.configuration.MutablePluginConfiguration;
import com.google.common.collect.Lists;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

public class ErrorBean {

    private final ConfigurationException exception;
    private final String pluginConfigurationName;
    private final String pluginConfigurationDisplayName;
    private final String configurationContextName;
    private final String description;
    private final String propertyName;

    public ErrorBean(ConfigurationException exception) {
        this.exception = exception;
        // The cast assumes the exception carries a MutablePluginConfiguration; any other
        // implementation throws ClassCastException here.
        MutablePluginConfiguration pc = (MutablePluginConfiguration) exception.getPluginConfiguration();
        this.pluginConfigurationName = pc.getPluginClassDisplayName();
        this.pluginConfigurationDisplayName = pc.getPluginDisplayName();
        this.configurationContextName = exception.getConfigurationContext().toString();

        if (exception instanceof PropertyConfigurationException pce) {
            List<String> propertyDisplayNames = Lists.newArrayList();

            // if the plugin class cannot be loaded, the loading error is reported instead
            final List<ConfigurableProperty> properties;
            try {
                // The properties are built for the common environment and default context only as
                // a name-to-display-name lookup; their values are not read.
                properties = ConfigurablePropertyFactory.getInstance().createProperties(pc, ConfigurationEnvironment.common(), ConfigurationContext.defaultContext());
            } catch (PluginClassLoadingException e) {
                this.description = e.getMessage();
                this.propertyName = "-";
                // Returning early is legal because both remaining final fields were assigned just
                // above.
                return;
            }

            for (String name : pce.getPropertyNames()) {
                propertyDisplayNames.add(getDisplayName(properties, name));
            }
            // Example: names ["host", "port"] where only "host" has the display name "Host" yields
            // "Host, port"; an empty name list yields an empty string.
            this.propertyName = StringUtils.join(propertyDisplayNames, ", ");
            this.description = pce.getDescription();
        } else {
            this.description = exception.getMessage();
            this.propertyName = "-";
        }
    }

    /**
     * Linear scan returning the first property whose config name matches, falling back to the raw
     * name so unknown names still appear.
     */
    private String getDisplayName(List<ConfigurableProperty> properties, String name) {
        for (ConfigurableProperty p : properties) {
            if (p.getConfigPropertyName().equals(name)) {
                return p.getDisplayName();
            }
        }
        return name;
    }

    public String getPluginConfigurationName() {
        return pluginConfigurationName;
    }

    public String getPluginConfigurationDisplayName() {
        return pluginConfigurationDisplayName;
    }

    public String getConfigurationContextName() {
        return configurationContextName;
    }

    public String getPropertyName() {
        return propertyName;
    }

    public String getDescription() {
        return description;
    }

    public ConfigurationException getException() {
        return exception;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof ErrorBean) {
            ErrorBean other = (ErrorBean) obj;
            // Only the exception's class is compared, so two beans built from distinct exception
            // objects with identical class and derived strings are equal.
            return new EqualsBuilder()
                    .append(exception.getClass(), other.exception.getClass())
                    .append(pluginConfigurationName, other.pluginConfigurationName)
                    .append(pluginConfigurationDisplayName, other.pluginConfigurationDisplayName)
                    .append(configurationContextName, other.configurationContextName)
                    .append(description, other.description)
                    .append(propertyName, other.propertyName)
                    .isEquals();
        }

        return false;
    }

    @Override
    public int hashCode() {
        // Hashes exactly the fields equals compares, keeping equal beans at equal hash codes.
        return new HashCodeBuilder()
                .append(exception.getClass())
                .append(pluginConfigurationName)
                .append(pluginConfigurationDisplayName)
                .append(configurationContextName)
                .append(description)
                .append(propertyName)
                .toHashCode();
    }
}
