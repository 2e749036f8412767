/*
 * Plugin configuration that holds the externally reachable base URL of this IAM instance, for the
 * OAuth 2.0 client redirect URI of the default UI. A static method marked as a configuration
 * validator checks the configured value. The getter returns the stored string as configured.
 */
package com.taldezo.iam.oauth2.application.configuration.client;

import com.taldezo.iam.core.misc.plugin.config.validation.UriPropertyValidator;
import com.taldezo.iam.plugin.api.annotation.config.ConfigurationValidator;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.license.PluginLicenseRestriction;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;
import com.taldezo.iam.plugin.api.config.ConfigurationContext;
import com.taldezo.iam.plugin.api.config.ConfigurationEnvironment;
import com.taldezo.iam.plugin.api.config.Environment;
import com.taldezo.iam.plugin.api.config.PluginConfiguration;
import com.taldezo.iam.plugin.api.exception.ConfigurationException;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.NoArgsConstructor;

/**
 * Implementation of the redirect URI suited for the SPA displaying its callbacks through the default account portal
 * embedded into the IAM.
 */
@Plugin(description = "Includes the redirect URI for the default IAM UI in OAuth 2.0 authorization requests.",
        displayName = "OAuth 2.0 Default UI Client Redirect URI")
@PluginLicenseRestriction(moduleAffiliation = "OAuthClient")
@Builder
@NoArgsConstructor(force = true)
@AllArgsConstructor
public class OAuth2RestUiClientRedirectUriConfig implements OAuth2RedirectUriConfig {

	/**
	 * This is a required property. Its display name constant is also passed to the validator
	 * below, so the property and the validation use the same label.
	 */
	@StringProperty(
			description = "External facing absolute http(s) URL of this Loginapp. This URL is used to calculate " +
					"the UI URL of the Airlock IAM: <i>&lt;External Base URL&gt;/ui/app/oauth2/client</i>",
			optional = false,
			exampleValues = "https://external-airlock-iam.example.ch/auth/",
			displayName = EXTERNAL_IAM_URL_DISPLAY_NAME)
	private String externalIamURL;

	/**
	 * The method is static and receives the plugin configuration and environment, so it checks the
	 * configured value rather than this instance's field.
	 */
	@ConfigurationValidator
	static void validateUrl(
			PluginConfiguration config,
			ConfigurationEnvironment env,
			ConfigurationContext context,
			Environment validationEnvironment) throws ConfigurationException {

		// The property is named to the validator by a string, so EXTERNAL_IAM_URL_FIELD must stay
		// equal to the field name. validateIsAbsolute rejects relative values such as "/auth/".
		UriPropertyValidator.uriPropertyValidator(EXTERNAL_IAM_URL_FIELD, EXTERNAL_IAM_URL_DISPLAY_NAME, config, env, context).validateIsAbsolute();
	}

	/**
	 * This must match the field name externalIamURL exactly, including case.
	 */
	private static final String EXTERNAL_IAM_URL_FIELD = "externalIamURL";

	private static final String EXTERNAL_IAM_URL_DISPLAY_NAME = "External Base URL";

	/**
	 * Returns the URI as configured in the {@link #externalIamURL} field.
	 *
	 * @return the configured IAM instance external URL
	 */
	public String getExternalIamURL() {
		// The value is returned unchanged. No trailing slash is added or removed, so callers that
		// append paths must handle both forms.
		return externalIamURL;
	}
}
