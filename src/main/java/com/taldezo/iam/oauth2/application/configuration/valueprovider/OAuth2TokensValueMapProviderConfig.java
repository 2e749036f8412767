/*
 * Declares a plugin with no properties that selects, as a value map, the access token and ID token
 * from an OAuth 2.0 or OpenID Connect handshake, under the keys given in its description.
 */
package com.taldezo.iam.oauth2.application.configuration.valueprovider;

import com.taldezo.iam.flow.api.application.configuration.valueprovider.ValueMapProviderConfig;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.license.PluginLicenseRestriction;

import lombok.Builder;
import lombok.NoArgsConstructor;

/**
 * Lombok generates the builder and no-argument constructor; the plugin is offered only under the
 * "OAuthClient" module affiliation.
 */
@Builder
@NoArgsConstructor
@PluginLicenseRestriction(moduleAffiliation = "OAuthClient")
@Plugin(description =
		"Provides access tokens and ID tokens of the OAuth 2.0 / OpenId Connect handshake that may have been used for authentication. The tokens " +
		"(if present) will be provided under the following keys:" +
		"<ul>" +
		"<li>Access Token: <i>access_token</i></li>" +
		"<li>ID Token (OpenId Connect): <i>id_token</i></li>" +
		"</ul>",
		displayName = OAuth2TokensValueMapProviderConfig.OAUTH2_TOKENS_MAP_PROVIDER_DISPLAY_NAME
)
public class OAuth2TokensValueMapProviderConfig implements ValueMapProviderConfig {

	/**
	 * Public so the annotation can use it as its display name.
	 */
	public static final String OAUTH2_TOKENS_MAP_PROVIDER_DISPLAY_NAME = "OAuth 2.0 Tokens Map";
}
