/*
 * Lets configuration name any single HTTP header to be included in an HTTP signature. The static
 * validator reads the required headerName property by its key and checks it against the signature
 * header rules during configuration validation. Later, header() turns the stored name into a
 * signature header value.
 */
package com.taldezo.iam.login.app.misc.oneshot.impl;

import com.taldezo.iam.core.domain.model.http.signature.HttpSignatureHeader;
import com.taldezo.iam.plugin.api.annotation.config.ConfigurationValidator;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;
import com.taldezo.iam.plugin.api.config.ConfigurationContext;
import com.taldezo.iam.plugin.api.config.ConfigurationEnvironment;
import com.taldezo.iam.plugin.api.config.Environment;
import com.taldezo.iam.plugin.api.config.PluginConfiguration;
import com.taldezo.iam.plugin.api.exception.PropertyConstraintViolationException;
import com.taldezo.iam.plugin.api.exception.PropertyTypeMismatchException;
import com.taldezo.iam.plugin.api.valuereader.StringPropertyValueReader;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.NoArgsConstructor;

/**
 * An arbitrary HTTP header.
 */
@NoArgsConstructor
@AllArgsConstructor
@Builder
@Plugin(displayName = "String HTTP Signature Header", description = "An arbitrary HTTP header.")
public final class StringHttpSignatureHeader implements HttpSignatureHeaderConfig {

	/**
	 * This key must match the headerName field name, because the validator reads the configured
	 * value by this key and not through the field.
	 */
	static final String HEADER_NAME_FIELD = "headerName";

	@StringProperty(description = "The header name consists of any visible ASCII characters except delimiters " +
			"\"(),/:;<=>?@[\\]{}\". The letter case is ignored (for example, \"date\" matches the \"Date\" header).",
			optional = false,
			suggestedValues = {"Digest", "Date", "Content-Type", "Content-Length", "X-Request-ID" })
	private String headerName;

	@Override
	public HttpSignatureHeader header() {
		// Passes the configured name on as it is; its form is checked only in validateName, not
		// here.
		return HttpSignatureHeader.httpSignatureHeader(headerName);
	}

	/**
	 * Validate that the HTTP header name is valid.
	 *
	 * @param config              the header configuration
	 * @param env                 the configuration environment context
	 * @param context             the configuration context
	 * @param validationEnvironment plugin validation environment
	 * @throws PropertyConstraintViolationException property constraint violation
	 * @throws PropertyTypeMismatchException        property type mismatch
	 */
	@ConfigurationValidator
	@SuppressWarnings("unused")
	public static void validateName(PluginConfiguration config, ConfigurationEnvironment env, ConfigurationContext context,
									Environment validationEnvironment) throws PropertyTypeMismatchException, PropertyConstraintViolationException {

		// The value is read by key from the given configuration, environment and context, because
		// this static method has no plugin instance whose field it could use.
		final String headerName = StringPropertyValueReader.effectiveStringConfigValue(config, HEADER_NAME_FIELD, env, context);

		if (!HttpSignatureHeader.isValid(headerName)) {
			// The failure is reported against the headerName property, so the error is tied to
			// that field.
			throw new PropertyConstraintViolationException(HEADER_NAME_FIELD, config, env, context,
					"Header name is not valid.");
		}
	}
}
