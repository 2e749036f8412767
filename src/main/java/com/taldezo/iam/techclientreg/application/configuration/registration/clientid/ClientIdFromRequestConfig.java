/*
 * Configures a client ID plugin that accepts the Client ID from a request parameter named in the
 * configuration. Its one static validator runs on the configuration and reads the effective
 * parameter name. It rejects any name that the Nimbus OAuth 2.0 SDK lists as a registered client
 * metadata or client information parameter, so the chosen parameter can't collide with a standard
 * field.
 */
package com.taldezo.iam.techclientreg.application.configuration.registration.clientid;

import com.taldezo.iam.base.misc.log.LogUtil;
import com.taldezo.iam.plugin.api.annotation.config.ConfigurationValidator;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.license.PluginLicenseRestriction;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;
import com.taldezo.iam.plugin.api.config.ConfigurationContext;
import com.taldezo.iam.plugin.api.config.ConfigurationEnvironment;
import com.taldezo.iam.plugin.api.config.Environment;
import com.taldezo.iam.plugin.api.config.PluginConfiguration;
import com.taldezo.iam.plugin.api.exception.ConfigurationException;
import com.taldezo.iam.plugin.api.exception.PropertyConstraintViolationException;
import com.taldezo.iam.plugin.api.valuereader.StringPropertyValueReader;
import com.nimbusds.oauth2.sdk.client.ClientInformation;
import com.nimbusds.oauth2.sdk.client.ClientMetadata;

import edu.umd.cs.findbugs.annotations.Nullable;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;

@Plugin(
		displayName = "Client ID From Request",
		description = """
				Accepts a Client ID specified in the request if no client exists by this name yet.<br>
				<b>Warning:</b> the <a href="https://datatracker.ietf.org/doc/html/rfc7591#section-6" target="_blank">specification</a> explicitly forbids
				clients to create their own client identifier due to privacy and security issues. Use this plugin with caution.""")
@PluginLicenseRestriction(moduleAffiliation = "TechClientRegistration")
@Getter
@NoArgsConstructor
@Builder
@AllArgsConstructor
public class ClientIdFromRequestConfig implements DcrClientIdGeneratorConfig {

	/**
	 * Matches the requestParameter field name below. It is used both to read the configured value
	 * and to attach the constraint error to that property.
	 */
	private static final String REQUEST_PARAMETER_FIELD = "requestParameter";
	@StringProperty(
			optional = false,
			description = "The request parameter containing the Client ID. Must not be one of the standard parameters specified "
					+ "in the RFC (e.g. <code>client_id</code>).")
	@Nullable
	private String requestParameter;

	@ConfigurationValidator
	static void validateBaseUriAndLinkRewriting(PluginConfiguration pluginConfiguration, ConfigurationEnvironment cfgEnv,
			ConfigurationContext context, Environment env) throws ConfigurationException {
		// The validator is static and gets only the raw plugin configuration. So it reads the
		// value through the reader, with the configuration environment and context, rather than
		// from the field.
		String parameterName = StringPropertyValueReader.effectiveStringConfigValue(pluginConfiguration, REQUEST_PARAMETER_FIELD,
				cfgEnv, context);
		// Both registered sets are checked, e.g. "client_id" from client information or
		// "redirect_uris" from client metadata. A hit throws with the name quoted.
		if (parameterName != null && ClientMetadata.getRegisteredParameterNames().contains(parameterName)
				|| ClientInformation.getRegisteredParameterNames().contains(parameterName)) {
			throw new PropertyConstraintViolationException(REQUEST_PARAMETER_FIELD, pluginConfiguration, cfgEnv, context,
					"The parameter name %s is a reserved name and cannot be used.".formatted(LogUtil.quote(parameterName)));
		}
	}
}
