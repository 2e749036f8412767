/*
 * A Guice private module exposes one request-scoped value and has no other bindings.
 */
package com.taldezo.iam.oauth2.infrastructure.factory.rest;

import com.taldezo.iam.oauth2.application.configuration.OAuth2AuthorizationServerConfigSpec;
import com.taldezo.iam.oauth2.domain.model.clientauthentication.DefaultOAuth2AuthenticationVerifierSource;
import com.taldezo.iam.oauth2.domain.model.clientauthentication.OAuth2AuthenticationVerifierSource;
import com.google.inject.Exposed;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;
import com.google.inject.servlet.RequestScoped;

/**
 * Configures the {@link OAuth2AuthenticationVerifierSource} based on the configured client loader.
 */
public final class OAuth2ClientAuthenticationVerifierSourceModule extends PrivateModule {

	@Exposed
	@Provides
	@RequestScoped
	OAuth2AuthenticationVerifierSource provideOAuth2AuthenticationVerifierSource(OAuth2AuthorizationServerConfigSpec asConfig) {
		// The client loader is read from the authorization server config on each request, and the
		// default verifier source is built around it.
		return new DefaultOAuth2AuthenticationVerifierSource(asConfig.getClientLoader());
	}
	
	@Override
	protected void configure() {
		// nothing to do
	}
}
