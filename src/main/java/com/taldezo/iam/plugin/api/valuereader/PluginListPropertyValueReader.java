/*
 * Reads a property that holds an ordered list of plugin configurations and always returns a list
 * that the caller owns.
 */
package com.taldezo.iam.plugin.api.valuereader;

import com.taldezo.iam.plugin.api.annotation.property.PluginListProperty;
import com.taldezo.iam.plugin.api.config.ConfigurationContext;
import com.taldezo.iam.plugin.api.config.ConfigurationEnvironment;
import com.taldezo.iam.plugin.api.config.PluginConfiguration;
import com.taldezo.iam.plugin.api.exception.PropertyTypeMismatchException;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads the values of {@link PluginListProperty} properties: lists of plugin configurations.
 */
public final class PluginListPropertyValueReader {

	private PluginListPropertyValueReader() {
	}

	/**
	 * The configured plugins, in order; an empty list if none are configured.
	 */
	public static List<PluginConfiguration> effectivePluginListPropertyValue(PluginConfiguration config, String propertyName,
			ConfigurationEnvironment env, ConfigurationContext context) throws PropertyTypeMismatchException {
		List<PluginConfiguration> value = config.getPluginListPropertyConfigurationValue(propertyName, env, context);
		// The new ArrayList lets callers change the result without altering the list they were
		// given, and a null from the configuration becomes an empty list, so callers need no null
		// check.
		return value == null ? new ArrayList<>() : new ArrayList<>(value);
	}
}
