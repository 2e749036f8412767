/*
 * Signals a property name that the plugin class lacks, carrying the configuration, environment and
 * context in which it was looked up.
 */
package com.taldezo.iam.plugin.impl;

import com.taldezo.iam.plugin.api.config.ConfigurationContext;
import com.taldezo.iam.plugin.api.config.ConfigurationEnvironment;
import com.taldezo.iam.plugin.api.config.PluginConfiguration;
import com.taldezo.iam.plugin.api.exception.PropertyConfigurationException;

/**
 * A property that the plugin class does not have.
 */
public class PropertyNotFoundException extends PropertyConfigurationException {

	public PropertyNotFoundException(String propertyName, PluginConfiguration pluginConfiguration, ConfigurationEnvironment environment,
			ConfigurationContext configurationContext, String description, Throwable cause) {
		// The superclass takes the property name last, so the arguments are reordered rather than
		// passed in this constructor's own order.
		super(pluginConfiguration, environment, configurationContext, description, cause, propertyName);
	}
}
