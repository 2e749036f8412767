/*
 * Returns sensitive string values exactly as configured, with no trimming, no blank check and no
 * default, so a blank password comes back blank rather than null.
 */
package com.taldezo.iam.plugin.api.valuereader;

import com.taldezo.iam.plugin.api.config.ConfigurationContext;
import com.taldezo.iam.plugin.api.config.ConfigurationEnvironment;
import com.taldezo.iam.plugin.api.config.PluginConfiguration;
import com.taldezo.iam.plugin.api.exception.PropertyTypeMismatchException;

/**
 * Reads the values of sensitive string properties (passwords and secrets).
 */
public final class PasswordPropertyValueReader {

	private PasswordPropertyValueReader() {
	}

	/**
	 * The configured password as it is configured (sensitive properties have no default); null if
	 * none is configured.
	 */
	public static String effectivePasswordConfigValue(PluginConfiguration config, String propertyName, ConfigurationEnvironment env,
			ConfigurationContext context) throws PropertyTypeMismatchException {
		// A PropertyTypeMismatchException from the configuration passes straight through to the
		// caller.
		return config.getSimplePropertyConfigurationValue(propertyName, env, context);
	}
}
