/*
 * Exposes OAuth2SessionManagementAccess from a private module. It also privately provides an
 * access-token extraction service, built from the session management settings through the plugin
 * config-to-logic mapping.
 */
package com.taldezo.iam.oauth2.infrastructure.factory.rest.session;

import com.taldezo.iam.base.api.infrastructure.plugin.PluginConfigToLogic;
import com.taldezo.iam.oauth2.application.configuration.OAuth2AuthorizationServerConfigSpec;
import com.taldezo.iam.oauth2.domain.model.settings.OAuth2SessionManagementSettings;
import com.taldezo.iam.oauth2.infrastructure.credential.OAuth2AccessTokenExtractionService;
import com.taldezo.iam.oauth2.infrastructure.validation.OAuth2SessionManagementAccess;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;

/**
 * Builds {@link OAuth2SessionManagementAccess} and the settings needed to build it.
 */
public class OAuth2SessionManagementAccessModule extends PrivateModule {

	@Override
	protected void configure() {
		// This is an untargeted binding, so Guice builds the class itself and resolves its
		// dependencies against this module's private bindings.
		bind(OAuth2SessionManagementAccess.class);
		expose(OAuth2SessionManagementAccess.class);
	}

	@Provides
	OAuth2AccessTokenExtractionService provideAccessTokenExtraction(
			OAuth2AuthorizationServerConfigSpec apiConfig,
			PluginConfigToLogic toLogic
	) {
		// The no-argument orElseThrow() throws NoSuchElementException when the session management
		// settings are absent. The cast expects the logic for the access token settings to
		// implement OAuth2AccessTokenExtractionService; otherwise it throws ClassCastException.
		final OAuth2SessionManagementSettings sessionManagementSettings = apiConfig.getSessionManagementSettings().orElseThrow();
		return (OAuth2AccessTokenExtractionService) toLogic.getLogic(
				sessionManagementSettings.getAccessTokenSettings()
		);
	}
}
