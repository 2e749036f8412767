package com.taldezo.iam.login.application.configuration.location.transform;

import com.taldezo.iam.base.domain.service.uri.UrlUtils;
import com.taldezo.iam.login.api.application.configuration.location.interpret.LocationInterpreterURITransformerConfig;
import com.taldezo.iam.login.api.application.configuration.location.propagate.IdentityPropagatorURITransformerConfig;
import com.taldezo.iam.plugin.api.annotation.config.ConfigurationValidator;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;
import com.taldezo.iam.plugin.api.config.ConfigurationContext;
import com.taldezo.iam.plugin.api.config.ConfigurationEnvironment;
import com.taldezo.iam.plugin.api.config.Environment;
import com.taldezo.iam.plugin.api.config.PluginConfiguration;
import com.taldezo.iam.plugin.api.exception.ConfigurationException;
import com.taldezo.iam.plugin.api.exception.PropertyConstraintViolationException;
import com.taldezo.iam.plugin.api.valuereader.StringPropertyValueReader;

import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;

/**
 * Configuration of the To Query Parameter URI Transformer.
 */
@Plugin(displayName = "To Query Parameter URI Transformer",
        description = "Transforms an URI by appending it as a query parameter to a constant base URI.")
@Getter
@Builder
@NoArgsConstructor
public class LocationAsQueryParameterToBaseURIAppenderConfig implements
        LocationInterpreterURITransformerConfig, IdentityPropagatorURITransformerConfig {
	@StringProperty(optional = false,
			description = "The URI to which the input of this transformer is appended as a query parameter.",
			exampleValues = {"/ebanking"})
	private String baseURI;
	/**
	 * Must equal the field name, because the static validator looks up the configured value by
	 * this string and not through the field.
	 */
	private static final String BASE_URI_FIELD = "baseURI";

	@StringProperty(optional = false,
			description = "The name of the query parameter.",
			exampleValues = {"location"})
	private String parameterName;
	/**
	 * Must equal the field name for the same reason as the base URI constant.
	 */
	private static final String PARAMETER_NAME_FIELD = "parameterName";

	/**
	 * Constructor.
	 *
	 * @param baseURI       See {@link #baseURI}.
	 * @param parameterName See {@link #parameterName}.
	 */
	public LocationAsQueryParameterToBaseURIAppenderConfig(String baseURI, String parameterName) {
		this.baseURI = baseURI;
		this.parameterName = parameterName;
	}

	/**
	 * Checks that the base URI doesn't already contain the parameter to append.
	 *
	 * @param config                the current plugin configuration
	 * @param env                   the environment for configuration evaluation
	 * @param context               the context for configuration validation
	 * @param validationEnvironment the environment for configuration validation
	 * @throws ConfigurationException thrown when the validation failed
	 */
	@ConfigurationValidator
	public static void checkBaseURI(PluginConfiguration config, ConfigurationEnvironment env,
			ConfigurationContext context, Environment validationEnvironment) throws ConfigurationException {
		// The validator is static and sees only the plugin configuration, so both values are read
		// through the value reader rather than from instance fields.
		String baseURI = StringPropertyValueReader.effectiveStringConfigValue(config, BASE_URI_FIELD, env, context);
		String parameterName = StringPropertyValueReader.effectiveStringConfigValue(config, PARAMETER_NAME_FIELD,
				env, context);
		// Rejects, for example, base URI "/ebanking?location=a" with parameter name "location".
		// Appending would then put the same parameter in the URI twice.
		if (UrlUtils.getUrlParameterValue(parameterName, baseURI).isPresent()) {
			// The violation is reported on the base URI property, even though the parameter name
			// takes part in the check.
			throw new PropertyConstraintViolationException(BASE_URI_FIELD, config, env, context,
					"The appended query parameter must not already be contained in the base URI");
		}
	}
}
