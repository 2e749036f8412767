/*
 * Holds the settings for a plugin that processes four client URI attributes: one optional regex
 * and one "mandatory" flag for each attribute. Lombok generates the builder, both constructors and
 * the getters. The class-level @Getter already covers every field, so the field-level @Getter
 * annotations add nothing. The hand-written getter for client URIs takes the place of the
 * generated one. The class is typed as an OAuth2ClientMetadataProcessorConfig, and all its values
 * come from the property annotations.
 */
package com.taldezo.iam.techclientreg.application.configuration.registration;

import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.license.PluginLicenseRestriction;
import com.taldezo.iam.plugin.api.annotation.property.BooleanProperty;
import com.taldezo.iam.plugin.api.annotation.property.RegexProperty;
import com.taldezo.iam.techclientreg.api.application.configuration.oauth2.OAuth2ClientMetadataProcessorConfig;

import edu.umd.cs.findbugs.annotations.Nullable;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;

import java.util.regex.Pattern;

@Plugin(
		displayName = "URIs Processor",
		description = "Processes the \"client_uri\", \"logo_uri\", \"policy_uri\", and \"tos_uri\" metadata attributes. " +
				"The values are taken from the request as long as they match the configured regular expression and don't exceed " +
				"the length limits imposed by the database.")
@Getter
@Builder
@NoArgsConstructor
@AllArgsConstructor
@PluginLicenseRestriction(moduleAffiliation = "TechClientRegistration")
public class UrisProcessorConfig implements OAuth2ClientMetadataProcessorConfig {

	@Nullable
	@RegexProperty(
			optional = true,
			displayName = "Allowed Client URIs",
			description = "Regex limiting the client_uri provided by the client.",
			defaultValue = "https://[a-zA-Z0-9/_.-]+")
	private Pattern allowedClientUris;
	@Nullable
	@Getter
	@RegexProperty(
			optional = true,
			displayName = "Allowed Logo URIs",
			description = "Regex limiting the logo_uri provided by the client.",
			defaultValue = "https://[a-zA-Z0-9/_.-]+")
	private Pattern allowedLogoUris;
	@Nullable
	@Getter
	@RegexProperty(
			optional = true,
			displayName = "Allowed Privacy Policy URIs",
			description = "Regex limiting the policy_uri provided by the client.",
			defaultValue = "https://[a-zA-Z0-9/_.-]+")
	private Pattern allowedPolicyUris;
	@Nullable
	@Getter
	@RegexProperty(
			optional = true,
			displayName = "Allowed Terms of Service URIs",
			description = "Regex limiting the tos_uri provided by the client.",
			defaultValue = "https://[a-zA-Z0-9/_.-]+")
	private Pattern allowedTosUris;

	/**
	 * These primitive booleans are false under the no-args constructor and the builder, which
	 * matches each defaultValue. Per the property descriptions, true turns an invalid value into
	 * an error instead of it being ignored.
	 */
	@Getter
	@BooleanProperty(
			optional = true,
			displayName = "Client URI mandatory",
			description = "If client_uri is mandatory a <em>valid</em> value is required, or else an error is returned. If it " +
					"is not mandatory, invalid values are silently ignored.",
			defaultValue = "false")
	private boolean clientUriMandatory;

	@Getter
	@BooleanProperty(
			optional = true,
			displayName = "Logo URI mandatory",
			description = "If logo_uri is mandatory a <em>valid</em> value is required, or else an error is returned. If it " +
					"is not mandatory, invalid values are silently ignored.",
			defaultValue = "false")
	private boolean logoUriMandatory;

	@Getter
	@BooleanProperty(
			optional = true,
			displayName = "Privacy Policy URI mandatory",
			description = "If policy_uri is mandatory a <em>valid</em> value is required, or else an error is returned. If it " +
					"is not mandatory, invalid values are silently ignored.",
			defaultValue = "false")
	private boolean policyUriMandatory;

	@Getter
	@BooleanProperty(
			optional = true,
			displayName = "Terms of Service URI mandatory",
			description = "If tos_uri is mandatory a <em>valid</em> value is required, or else an error is returned. If it " +
					"is not mandatory, invalid values are silently ignored.",
			defaultValue = "false")
	private boolean tosUriMandatory;

	/**
	 * Because this getter is written by hand, Lombok does not generate one for this field. It
	 * returns the field as it is, including null.
	 */
	@Nullable
	@SuppressWarnings("unused")
	public Pattern getAllowedClientUris() {
		return allowedClientUris;
	}

}
