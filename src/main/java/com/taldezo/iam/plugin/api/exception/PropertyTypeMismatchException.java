/*
 * Narrows PropertyConfigurationException to a single property whose value or field is not of the
 * expected kind. The enum reader throws it for a non-enum field and for a name that matches no
 * constant.
 */
package com.taldezo.iam.plugin.api.exception;

import com.taldezo.iam.plugin.api.config.ConfigurationContext;
import com.taldezo.iam.plugin.api.config.ConfigurationEnvironment;
import com.taldezo.iam.plugin.api.config.PluginConfiguration;

/**
 * A property is configured with another kind of value than it is read as (e.g. a plugin where a
 * string is expected).
 */
public class PropertyTypeMismatchException extends PropertyConfigurationException {

	public PropertyTypeMismatchException(String propertyName, PluginConfiguration pluginConfiguration,
			ConfigurationEnvironment environment, ConfigurationContext configurationContext, String description) {
		// The name is passed on in the final varargs position, where it becomes the only element
		// of the property list.
		super(pluginConfiguration, environment, configurationContext, description, propertyName);
	}

	public PropertyTypeMismatchException(String propertyName, PluginConfiguration pluginConfiguration,
			ConfigurationEnvironment environment, ConfigurationContext configurationContext, String description, Throwable cause) {
		super(pluginConfiguration, environment, configurationContext, description, cause, propertyName);
	}
}
