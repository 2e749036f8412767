/*
 * Signals a misconfiguration tied to named properties of a plugin configuration, and keeps those
 * names so that describeProperties can report them. Both constructors end in the second one, which
 * hands the configuration, environment, context, description and optional cause to
 * ConfigurationException.
 */
package com.taldezo.iam.plugin.api.exception;

import com.taldezo.iam.plugin.api.config.ConfigurationContext;
import com.taldezo.iam.plugin.api.config.ConfigurationEnvironment;
import com.taldezo.iam.plugin.api.config.PluginConfiguration;

import java.util.List;

/**
 * The configuration of one or more properties of a plugin is wrong.
 */
public class PropertyConfigurationException extends ConfigurationException {

	/**
	 * Built by List.of, so the list is immutable, and a null name or null array fails at
	 * construction.
	 */
	private final List<String> propertyNames;

	public PropertyConfigurationException(PluginConfiguration pluginConfiguration, ConfigurationEnvironment environment,
			ConfigurationContext configurationContext, String description, String... propertyNames) {
		this(pluginConfiguration, environment, configurationContext, description, null, propertyNames);
	}

	public PropertyConfigurationException(PluginConfiguration pluginConfiguration, ConfigurationEnvironment environment,
			ConfigurationContext configurationContext, String description, Throwable cause, String... propertyNames) {
		super(pluginConfiguration, environment, configurationContext, description, cause);
		this.propertyNames = List.of(propertyNames);
	}

	/**
	 * The names of the properties the error is about, in the order given.
	 */
	public List<String> getPropertyNames() {
		return propertyNames;
	}

	@Override
	protected String describeProperties() {
		if (propertyNames.isEmpty()) {
			return null;
		}
		// One name gives "property a", two give "properties a, b", and with no names the check
		// above returns null.
		return (propertyNames.size() == 1 ? "property " : "properties ") + String.join(", ", propertyNames);
	}
}
