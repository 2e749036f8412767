/*
 * Provides, once per request, an availability object recording whether the session management
 * endpoint is configured. The provider is exposed from an otherwise empty private module.
 */
package com.taldezo.iam.oauth2.infrastructure.factory.rest.session;

import com.taldezo.iam.oauth2.application.configuration.OAuth2AuthorizationServerConfigSpec;
import com.taldezo.iam.oauth2.infrastructure.validation.availability.OAuth2SessionManagementEndpointAvailability;
import com.google.inject.Exposed;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;
import com.google.inject.servlet.RequestScoped;

/**
 * Builds an {@link OAuth2SessionManagementEndpointAvailability}.
 */
public final class OAuth2SessionManagementEndpointAvailabilityModule extends PrivateModule {

	@Override
	protected void configure() {
	}

	@Exposed
	@Provides
	@RequestScoped
	OAuth2SessionManagementEndpointAvailability provideOAuth2SessionManagementEndpointAvailability(
			OAuth2AuthorizationServerConfigSpec apiConfig
	) {
		// The endpoint counts as enabled exactly when its config is present; no other setting is
		// consulted.
		final boolean isEnabled = apiConfig.getOAuth2SessionManagementEndpointConfig().isPresent();
		return new OAuth2SessionManagementEndpointAvailability(isEnabled);
	}
}
