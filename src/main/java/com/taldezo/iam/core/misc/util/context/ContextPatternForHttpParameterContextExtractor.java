/*
 * Pairs a regular expression with a context name for HttpParameterContextExtractor, which reads
 * both through the Lombok getters. It is a plain configuration value with no logic.
 */
package com.taldezo.iam.core.misc.util.context;

import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.RegexProperty;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;

import java.util.regex.Pattern;

@Plugin(
		description = "A regular expression pattern and its resulting configuration context.",
		displayName = "HTTP Parameter Context Extractor Pattern")
@Getter
@Builder
@NoArgsConstructor
@AllArgsConstructor	// required for @Builder
public final class ContextPatternForHttpParameterContextExtractor {

	/**
	 * Checked with matches(), so it must cover the whole parameter value. For example, ".*che"
	 * matches "blanche" but not "cheese".
	 */
	@RegexProperty(
			description = "A regular expression pattern matched against the HTTP parameter value.",
			optional = false,
			exampleValues = {".*che", ".*lie"}
	)
	private Pattern pattern;

	/**
	 * On a match, passed unchanged to ConfigurationContext.configurationContext.
	 */
	@StringProperty(
			description = """
					The configuration context identifier.<br>
					Use "[DEFAULT]" to explicitly return the default context.
					""",
			optional = false,
			exampleValues = {"CTX1", "EXT", "[DEFAULT]"}
	)
	private String configurationContext;
}
