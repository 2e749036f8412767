/*
 * Plugin configuration that enables a global JWKS endpoint and carries one optional Cache-Control
 * value for its responses. The framework fills the annotated field, getCacheControlResponseHeader
 * exposes it as an Optional, and the static validator checks at configuration time that any
 * configured value parses as a Cache-Control header. It does this by passing the property name
 * constant to CacheControlHeaderValidator, which reads the effective value.
 */
package com.taldezo.iam.login.app.misc.configuration;

import com.taldezo.iam.plugin.api.annotation.config.ConfigurationValidator;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;
import com.taldezo.iam.plugin.api.config.ConfigurationContext;
import com.taldezo.iam.plugin.api.config.ConfigurationEnvironment;
import com.taldezo.iam.plugin.api.config.Environment;
import com.taldezo.iam.plugin.api.config.PluginConfiguration;
import com.taldezo.iam.plugin.api.exception.ConfigurationException;

import java.util.Optional;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.NoArgsConstructor;

@Plugin(description = "Enables a global JWKS endpoint for all keys used by Loginapp for signing.",
		displayName = "Loginapp JWKS")
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class JwksLoginappConfig {

	@StringProperty(description = "If left empty the 'Cache-Control' response header is set to " +
			"'no-store, no-cache, must-revalidate'.\n" +
			"If configured, the 'Cache-Control' response header is set to the specified value.",
			displayName = "Cache-Control Response Header",
			exampleValues = "public, max-age=3600",
			optional = true)
	private String cacheControlResponseHeader;

	/**
	 * Must equal the field name, because the validator reads the effective value by this property
	 * name.
	 */
	public static final String CACHE_CONTROL_RESPONSE_HEADER_PROPERTY = "cacheControlResponseHeader";

	/**
	 * Optional response header for cache control. {@link java.util.Optional#empty() Empty} causes the default value.
	 */
	public Optional<String> getCacheControlResponseHeader() {
		// An unset value gives an empty Optional, and the caller then uses the default header.
		return Optional.ofNullable(cacheControlResponseHeader);
	}

	/**
	 * Checks if cache control response header is null or a valid response header value.
	 */
	@ConfigurationValidator
	public static void validateCacheControlHeader(final PluginConfiguration config, final ConfigurationEnvironment env,
			final ConfigurationContext context, final Environment valEnv) throws ConfigurationException {
		// A missing value passes. A value the JAX-RS CacheControl delegate rejects causes a
		// PropertyConfigurationException that names this property.
		CacheControlHeaderValidator.checkIfAllowedHeaderValue(config, env, context,
				CACHE_CONTROL_RESPONSE_HEADER_PROPERTY);
	}
}
