/*
 * Holds the settings for a plugin that writes the user's current language into a query parameter
 * of a target URI, used as an identity-propagator URI transformer configuration. The class has no
 * logic of its own: Lombok generates the getters, the builder and both constructors. The property
 * annotations give the plugin framework each field's default, example and description.
 */
package com.taldezo.iam.login.application.configuration.location.transform;

import com.taldezo.iam.login.api.application.configuration.location.propagate.IdentityPropagatorURITransformerConfig;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.BooleanProperty;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;

/**
 * Appends the user's language as a query parameter.
 */
@Plugin(displayName = "Language Query Parameter Appender",
        description = "Appends the user's current language as a query parameter to the target URI.")
@Getter
@Builder
@NoArgsConstructor
@AllArgsConstructor
public final class LanguageQueryParameterAppenderConfig implements IdentityPropagatorURITransformerConfig {
	/**
	 * The parameter name.
	 */
	@StringProperty(optional = true,
			defaultValue = "lang",
			description = "The name of the query parameter.",
			exampleValues = {"lang"})
	private String parameterName;
	
	/**
	 * As a primitive boolean, this is false whenever it is not set, which matches the declared
	 * default. The String parameterName above stays null in that case, because its "lang" default
	 * exists only in the annotation.
	 */
	@BooleanProperty(optional = true,
			defaultValue = "false",
			description = "<p>Whether to specify the country in the language query parameter.</p>\n"
			+ "<p>If this option is enabled, the two-letter country tag will be appended to the language query\n"
			+ "parameter when available (e.g. \"en_US\", \"fr_CA\", \"de_CH\"). If this option is enabled but no country\n"
			+ "is defined, the language parameter will only include the language code (e.g. \"en\", \"fr\", \"de\").</p>")
	private boolean appendCountry;
}
