/*
 * Turns the configured value of a plugin map property into a map the caller owns. The
 * configuration's map is copied into a new insertion-ordered map, and a missing value becomes an
 * empty map, so callers never receive null.
 */
package com.taldezo.iam.plugin.api.valuereader;

import com.taldezo.iam.plugin.api.annotation.property.PluginMapProperty;
import com.taldezo.iam.plugin.api.config.ConfigurationContext;
import com.taldezo.iam.plugin.api.config.ConfigurationEnvironment;
import com.taldezo.iam.plugin.api.config.PluginConfiguration;
import com.taldezo.iam.plugin.api.exception.PropertyTypeMismatchException;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Reads the values of {@link PluginMapProperty} properties: maps from keys to plugin configurations.
 */
public final class PluginMapPropertyValueReader {

	private PluginMapPropertyValueReader() {
	}

	/**
	 * The configured entries, in order; an empty map if none are configured.
	 */
	public static Map<String, PluginConfiguration> effectivePluginMapPropertyValue(PluginConfiguration config, String propertyName,
			ConfigurationEnvironment env, ConfigurationContext context) throws PropertyTypeMismatchException {
		Map<String, PluginConfiguration> value = config.getPluginMapPropertyConfigurationValue(propertyName, env, context);
		// The new LinkedHashMap keeps the iteration order of the configured map. Adding or
		// removing entries in the result leaves the configuration's map as it is.
		return value == null ? new LinkedHashMap<>() : new LinkedHashMap<>(value);
	}
}
