package com.taldezo.iam.oauth2.application.configuration.client;

import com.taldezo.iam.oauth2.domain.service.client.resource.OAuth2RemoteResource;
import com.taldezo.iam.oauth2.domain.service.client.resource.OAuth2RemoteUsernameResourceLogic;
import com.taldezo.iam.oauth2.domain.service.client.resource.OAuth2ResourceSelector;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.license.PluginLicenseRestriction;

import lombok.Builder;
import lombok.NoArgsConstructor;

/**
 * Plugin retrieving the username from the results returned by a remote resource endpoint.
 */
@Plugin(
        displayName = OAuth2RemoteUsernameResource.OAUTH_2_REMOTE_USERNAME_RESOURCE_DISPLAY_NAME,
        description = "Represents the username as made available by the OAuth 2.0 resource endpoint.")
@PluginLicenseRestriction(moduleAffiliation = "OAuthClient")
@NoArgsConstructor(force = true)
public final class OAuth2RemoteUsernameResource extends AbstractOAuth2RemoteResourceConfig {

	/**
	 * The name of the plugin to be displayed in UIs.
	 */
	public static final String OAUTH_2_REMOTE_USERNAME_RESOURCE_DISPLAY_NAME = "OAuth 2.0 Remote Username Resource";

	/**
	 * Plugin constructor.
	 *
	 * @param resourceSelector the resource selector to use for obtaining data
	 */
	@Builder
	public OAuth2RemoteUsernameResource(OAuth2ResourceSelector resourceSelector) {
		// The selector is stored by the base class; only the logic class created in resource()
		// differs from the role resource plugin.
		super(resourceSelector);
	}


	@Override
	public OAuth2RemoteResource resource() {
		// Each call returns a fresh username logic object around the current selector. Which
		// attribute yields the username is decided by the selector, not by this class.
		return new OAuth2RemoteUsernameResourceLogic(getResourceSelector());
	}
}
