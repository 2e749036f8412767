/*
 * Plugin configuration that turns a charset name and an optional list of username transformers
 * into a Basic Auth credential extractor. The properties are held as plain fields, and
 * newExtractor resolves the charset name to a Charset only when an extractor is created. The
 * static checkCharset validates the same charset property while the configuration is checked,
 * using the field name held in CHARSET_FIELD.
 */
package com.taldezo.iam.login.app.misc.oneshot.impl;

import com.taldezo.iam.core.application.configuration.waf.AirlockGatewayConfig;
import com.taldezo.iam.core.misc.authen.UsernameTransformer;
import com.taldezo.iam.core.misc.plugin.config.validation.CharsetValidator;
import com.taldezo.iam.login.app.misc.configuration.oneshot.OneShotTargetApplicationConfig;
import com.taldezo.iam.plugin.api.annotation.config.ConfigurationValidator;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.PluginListProperty;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;
import com.taldezo.iam.plugin.api.config.ConfigurationContext;
import com.taldezo.iam.plugin.api.config.ConfigurationEnvironment;
import com.taldezo.iam.plugin.api.config.Environment;
import com.taldezo.iam.plugin.api.config.PluginConfiguration;
import com.taldezo.iam.plugin.api.exception.ConfigurationException;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.NoArgsConstructor;

import java.nio.charset.Charset;
import java.util.List;

/*
 * Extracts <username, password> from the Basic Auth HTTP header.
 */
@Plugin(displayName = BasicAuthCredentialExtractorFactory.PLUGIN_DISPLAY_NAME,
		description = "<p>Extracts username and password from the Basic Auth HTTP header.</p>" +
				"<p>Make sure to also configure the \"Basic Auth Error Mapper\" to respond with a corresponding \"WWW-Authenticate\" header in case of missing credentials.</p>")
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class BasicAuthCredentialExtractorFactory implements OneShotTargetApplicationConfig.CredentialExtractorFactory {
	public static final String PLUGIN_DISPLAY_NAME = "Basic Auth HTTP Header Extractor";

	@StringProperty(
			description = "Defines the charset of the Basic Auth HTTP header." +
					" If you have trouble accepting special characters, try \"ISO-8859-1\" instead.",
			exampleValues = {"UTF-8", "ISO-8859-1"},
			defaultValue = "UTF-8",
			optional = true
	)
	private String charset;
	/**
	 * Must stay equal to the name of the charset field, because checkCharset passes this string to
	 * CharsetValidator to say which property to check; renaming one without the other makes them
	 * disagree.
	 */
	private static final String CHARSET_FIELD = "charset";

	@PluginListProperty(
			description = "Username transformers may transform the username to log in using different user IDs." +
					"<br/>" +
					"For further details please refer to the documentation of the username transformer plugins.",
			optional = true
	)
	private List<UsernameTransformer> usernameTransformers;

	@Override
	public BasicAuthCredentialExtractor newExtractor(AirlockGatewayConfig wafConfig) {
		// The gateway config is ignored. Charset.forName throws UnsupportedCharsetException for a
		// name the JVM does not support and IllegalCharsetNameException for a malformed one. The
		// transformer list is handed over as held, whether null, empty or filled.
		return new BasicAuthCredentialExtractor(Charset.forName(charset), usernameTransformers);
	}

	@ConfigurationValidator
	public static void checkCharset(PluginConfiguration configuration, ConfigurationEnvironment env, ConfigurationContext context,
			Environment environment) throws ConfigurationException {
		// Validation is delegated entirely, and the env, context and configuration passed in are
		// forwarded unchanged.
		CharsetValidator.validateCharsetProperty(CHARSET_FIELD, configuration, env, context);
	}
}
