/*
 * Configures a regex-based URI transformer made of a pattern and the replacement for what it
 * matches. Besides the Lombok-generated accessors and constructors, the class has a static method
 * marked with @ConfigurationValidator. That method reads the effective pattern by its field name
 * and rejects any pattern without a capturing group.
 */
package com.taldezo.iam.login.application.configuration.location.transform;

import com.taldezo.iam.login.api.application.configuration.location.interpret.LocationInterpreterURITransformerConfig;
import com.taldezo.iam.login.api.application.configuration.location.propagate.IdentityPropagatorURITransformerConfig;
import com.taldezo.iam.plugin.api.annotation.config.ConfigurationValidator;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.RegexProperty;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;
import com.taldezo.iam.plugin.api.config.ConfigurationContext;
import com.taldezo.iam.plugin.api.config.ConfigurationEnvironment;
import com.taldezo.iam.plugin.api.config.Environment;
import com.taldezo.iam.plugin.api.config.PluginConfiguration;
import com.taldezo.iam.plugin.api.exception.ConfigurationException;
import com.taldezo.iam.plugin.api.exception.PropertyConstraintViolationException;
import com.taldezo.iam.plugin.api.valuereader.RegexPropertyValueReader;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;

import java.util.regex.Pattern;

/**
 * Implementing both config interfaces lets the same pattern and replacement act as a
 * location-interpreter transformer and as an identity-propagator transformer.
 */
@Plugin(displayName = "Regex-based URI Transformer", description = "Transforms an URI using a regular expression.")
@Getter
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class RegexURITransformerConfig implements LocationInterpreterURITransformerConfig,
		IdentityPropagatorURITransformerConfig {

	/**
	 * Because matchAgainstWholeInput is false, the pattern may match just part of the URI, which
	 * is why the examples anchor with ^ and $ to cover all of it. A ".*" pattern matches twice
	 * during a global replace: once the full input, then the empty string at its end.
	 */
	@RegexProperty(optional = false,
			description = "The regular expression matched against the URI to replace parts or all of its content. "
					+ "All capture groups (i.e. expressions between parentheses) are replaced with the value of "
					+ "the \"Replacement\" property below. "
					+ "In case of a mismatch the result of the transformation is the original URI. "
					+ "Use \"(.+)\" to match the whole URI (\".*\" would match the whole input <em>twice</em>).",
			matchAgainstWholeInput = false,
			exampleValues = {"^(https://ebanking\\.ch/ebanking/).+$", "^.+\\?(.*)$", "/(de|fr|it)/"})
	private Pattern pattern;
	/**
	 * This must equal the field name "pattern", since the validator looks up the configured value
	 * by this string.
	 */
	private static final String PATTERN_FIELD = "pattern";

	/**
	 * Required and without a default. References such as "$1" need the matching group to exist in
	 * the pattern, which is why the validator insists on at least one group.
	 */
	@StringProperty(optional = false,
			description = "The value to replace all matched parts of the input URI with. "
					+ "Variables \"$1\" etc. can be used to reference the matching capture groups of the "
					+ "\"Pattern\" defined above.",
			exampleValues = {"myhost.com", "/target?$1", "/en/"})
	private String replacement;
	/**
	 * Key of the replacement field, held in the same form as PATTERN_FIELD for lookups by field
	 * name.
	 */
	private static final String REPLACEMENT_FIELD = "replacement";

	/**
	 * Validates that the pattern has at least one capturing group.
	 *
	 * @param config                the current plugin configuration
	 * @param env                   the environment for configuration evaluation
	 * @param context               the context for configuration validation
	 * @param validationEnvironment the environment for configuration validation
	 * @throws ConfigurationException thrown when the validation failed
	 */
	@ConfigurationValidator
	public static void checkCapturingGroupCounts(PluginConfiguration config, ConfigurationEnvironment env,
			ConfigurationContext context, Environment validationEnvironment) throws ConfigurationException {
		// This yields the pattern text as it takes effect in the given environment and context, so
		// it must be compiled again here.
		String pattern = RegexPropertyValueReader.effectiveRegexConfigValue(config, PATTERN_FIELD, env, context);
		// The empty input only serves to obtain a Matcher, since groupCount depends on the pattern
		// alone. For example, "(.+)" gives 1, "^.+$" gives 0, and non-capturing "(?:...)" groups
		// are not counted.
		if (Pattern.compile(pattern).matcher("").groupCount() < 1) {
			// The violation names the pattern field, so the error is attached to that property.
			throw new PropertyConstraintViolationException(PATTERN_FIELD, config, env, context,
					"Regular expression must contain at least one capturing group (pair of parentheses).");
		}
	}
}
