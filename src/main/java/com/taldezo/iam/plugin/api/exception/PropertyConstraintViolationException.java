/*
 * Narrows PropertyConfigurationException to a single property whose value breaks a rule, such as
 * text that is not a number. The boolean and numeric value readers throw it when parsing fails.
 */
package com.taldezo.iam.plugin.api.exception;

import com.taldezo.iam.plugin.api.config.ConfigurationContext;
import com.taldezo.iam.plugin.api.config.ConfigurationEnvironment;
import com.taldezo.iam.plugin.api.config.PluginConfiguration;

/**
 * The value of a property violates a rule of the property (range, length, pattern, combination...).
 */
public class PropertyConstraintViolationException extends PropertyConfigurationException {

	public PropertyConstraintViolationException(String propertyName, PluginConfiguration pluginConfiguration,
			ConfigurationEnvironment environment, ConfigurationContext configurationContext, String description) {
		// The single name becomes a one-element property list, so describeProperties reports
		// "property <name>"; a null name fails in List.of.
		super(pluginConfiguration, environment, configurationContext, description, propertyName);
	}

	public PropertyConstraintViolationException(String propertyName, PluginConfiguration pluginConfiguration,
			ConfigurationEnvironment environment, ConfigurationContext configurationContext, String description, Throwable cause) {
		super(pluginConfiguration, environment, configurationContext, description, cause, propertyName);
	}
}
