/*
 * Guice private module that exposes the OAuth 2.0 client loader, taken from the injected
 * authorization server configuration and resolved once per request scope.
 */
package com.taldezo.iam.login.app.infrastructure.factory.oauth2.shared;

import com.taldezo.iam.oauth2.application.configuration.OAuth2AuthorizationServerConfigSpec;
import com.taldezo.iam.oauth2.domain.model.client.OAuth2ClientLoader;
import com.google.inject.Exposed;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;
import com.google.inject.servlet.RequestScoped;

public class OAuth2ClientLoaderModule extends PrivateModule {

	@Provides
	@RequestScoped
	@Exposed
	OAuth2ClientLoader provideOAuth2ClientLoader(final OAuth2AuthorizationServerConfigSpec asConfig) {
		return asConfig.getClientLoader();
	}

	@Override
	protected void configure() {
		// bindings come from the provider methods
	}
}
