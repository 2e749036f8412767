package com.taldezo.iam.plugin.api.valuereader;

import com.taldezo.iam.plugin.api.config.ConfigurationContext;
import com.taldezo.iam.plugin.api.config.ConfigurationEnvironment;
import com.taldezo.iam.plugin.api.config.PluginConfiguration;
import com.taldezo.iam.plugin.api.exception.PropertyConstraintViolationException;
import com.taldezo.iam.plugin.api.exception.PropertyTypeMismatchException;

/**
 * Reads the values of sensitive string properties (passwords and secrets).
 */
public final class PasswordPropertyValueReader {

	private PasswordPropertyValueReader() {
	}

	/**
	 * The configured password (sensitive properties have no default), read from its external file if
	 * it names one; null if none is configured.
	 */
	public static String effectivePasswordConfigValue(PluginConfiguration config, String propertyName, ConfigurationEnvironment env,
			ConfigurationContext context) throws PropertyTypeMismatchException {
		try {
			return StringBasedPropertyValueReader.readFromExternalFileIfNecessary(config, env, context, propertyName,
					config.getSimplePropertyConfigurationValue(propertyName, env, context));
		} catch (PropertyConstraintViolationException e) {
			throw new PropertyTypeMismatchException(propertyName, config, env, context, e.getDescription(), e);
		}
	}
}
