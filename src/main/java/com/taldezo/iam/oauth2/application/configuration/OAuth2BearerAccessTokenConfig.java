/*
 * Plugin configuration that selects OAuth 2.0 bearer access tokens sent in an Authorization
 * header. It carries no fields and only marks which access token type is chosen.
 */
package com.taldezo.iam.oauth2.application.configuration;

import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.license.PluginLicenseRestriction;

import lombok.Builder;
import lombok.NoArgsConstructor;

/**
 * Its use is restricted by license to the OAuthServer module.
 */
@Plugin(
	displayName = "OAuth 2.0 Bearer Access Token",
	description = "<p>Configuration for a OAuth 2.0 Access Token in a Bearer Authorization header.</p>"
		+ "<p>Example of such an authorization header: <tt>Authorization: Bearer mF_9.B5f-4.1JqM</tt>.</p>"
	)
@PluginLicenseRestriction(moduleAffiliation = "OAuthServer")
@Builder
@NoArgsConstructor
public class OAuth2BearerAccessTokenConfig implements OAuth2AccessTokenAuthenticationConfig {
}
