/*
 * A Guice private module exposes a request-scoped JWKSetExtractor. The extractor is built from the
 * signature verification information in the authorization server's JWKS settings.
 */
package com.taldezo.iam.oauth2.infrastructure.factory.rest;

import com.taldezo.iam.common.infrastructure.service.JWKSetExtractor;
import com.taldezo.iam.oauth2.application.configuration.OAuth2AuthorizationServerConfigSpec;
import com.google.inject.Exposed;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;
import com.google.inject.servlet.RequestScoped;

public final class JwksServiceModule extends PrivateModule {
	
	@Exposed
	@Provides
	@RequestScoped
	JWKSetExtractor provideJwksEndpointService(OAuth2AuthorizationServerConfigSpec configSpec) {
		// A new extractor is created on each request, so a change in configSpec's JWKS settings is
		// picked up at the next request.
		return new JWKSetExtractor(configSpec.jwksSettings().signatureVerificationInformations());
	}
	
	@Override
	protected void configure() {
		// nothing to do
	}
}
