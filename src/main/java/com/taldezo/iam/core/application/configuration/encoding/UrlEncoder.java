/*
 * URL-encodes strings with a configurable character set, serving as a pluggable StringEncoder. A
 * static validator checks the configured charset property when the configuration is checked, and
 * encode resolves the charset by name on every call.
 */
package com.taldezo.iam.core.application.configuration.encoding;

import com.taldezo.iam.base.domain.service.uri.UrlUtils;
import com.taldezo.iam.core.misc.plugin.config.validation.CharsetValidator;
import com.taldezo.iam.plugin.api.annotation.config.ConfigurationValidator;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;
import com.taldezo.iam.plugin.api.config.ConfigurationContext;
import com.taldezo.iam.plugin.api.config.ConfigurationEnvironment;
import com.taldezo.iam.plugin.api.config.Environment;
import com.taldezo.iam.plugin.api.config.PluginConfiguration;
import com.taldezo.iam.plugin.api.exception.ConfigurationException;

import java.nio.charset.Charset;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.NoArgsConstructor;

@Plugin(description = "Translates a string into an urlencoded format using the "
		+ "specific encoding scheme.", displayName = "URL Encoder")
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class UrlEncoder implements StringEncoder {

	@StringProperty(description = "The scheme used for character encoding.",
					optional = true,
					defaultValue = "UTF-8",
					allowedValues = { "UTF-8", "ISO-8859-1", "UTF-16", "UTF-16BE", "UTF-16LE", "US-ASCII", "ISO-8859-15" })
	private String encodingScheme;

	/**
	 * Must match the name of the encodingScheme field, because the validator looks the property up
	 * by this string. Renaming the field without changing this constant breaks the charset check.
	 */
	private static final String ENCODING_SCHEME_PROPERTY = "encodingScheme";
	
	@ConfigurationValidator
	public static void checkCharset(
			PluginConfiguration configuration,
			ConfigurationEnvironment env,
			ConfigurationContext context,
			Environment environment) throws ConfigurationException {
		// Validation is delegated entirely to the shared charset validator, keyed by the property
		// name above.
		CharsetValidator.validateCharsetProperty(ENCODING_SCHEME_PROPERTY,
											     configuration,
											     env,
											     context);
	}

	@Override
	public String encode(String input) {
		// Charset.forName throws on a null or unsupported name. The scheme must therefore be set
		// to one of the allowed values before encode is called.
		return UrlUtils.urlEncodeUrlParameter(input, Charset.forName(encodingScheme));
	}

}
