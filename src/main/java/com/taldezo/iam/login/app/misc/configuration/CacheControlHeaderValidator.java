package com.taldezo.iam.login.app.misc.configuration;

import com.taldezo.iam.plugin.api.config.ConfigurationContext;
import com.taldezo.iam.plugin.api.config.ConfigurationEnvironment;
import com.taldezo.iam.plugin.api.config.PluginConfiguration;
import com.taldezo.iam.plugin.api.exception.ConfigurationException;
import com.taldezo.iam.plugin.api.exception.PropertyConfigurationException;
import com.taldezo.iam.plugin.api.valuereader.StringPropertyValueReader;

import jakarta.ws.rs.core.CacheControl;
import jakarta.ws.rs.ext.RuntimeDelegate;

/**
 * Validator for header values that needs to be set in the HTTP responses.
 */
public final class CacheControlHeaderValidator {
	private CacheControlHeaderValidator() {
	}

	/**
	 * ValidationMethod for checking whether the given value is an allowed HTTP header value.
	 */
	public static void checkIfAllowedHeaderValue(final PluginConfiguration config,
												 final ConfigurationEnvironment env, final ConfigurationContext context,
												 final String propertyName) throws ConfigurationException {

		// A null value means the property is not set, and the check is skipped.
		String cacheControlHeader = StringPropertyValueReader.effectiveStringConfigValue(
				config, propertyName, env, context);

		// CacheControl header is optional
		if (cacheControlHeader == null) {
			return;
		}

		try {
			// The JAX-RS header delegate parses the value with the same rules used when writing
			// the header. It throws IllegalArgumentException for a value it cannot parse.
			RuntimeDelegate.getInstance().createHeaderDelegate(CacheControl.class).fromString(cacheControlHeader);
		} catch (IllegalArgumentException e) {
			// Rethrown as a property error so the failure is reported against the configured
			// property.
			throw new PropertyConfigurationException(config, env, context, "'" + cacheControlHeader
					+ "' is not an allowed value.", propertyName);
		}
	}
}
