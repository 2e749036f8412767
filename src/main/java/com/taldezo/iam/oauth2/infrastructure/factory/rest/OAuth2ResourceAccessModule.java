/*
 * A Guice private module binds and exposes OAuth2ResourceAccess. The access token extraction
 * service it depends on is provided privately from the resource endpoint configuration.
 */
package com.taldezo.iam.oauth2.infrastructure.factory.rest;

import com.taldezo.iam.base.api.infrastructure.plugin.PluginConfigToLogic;
import com.taldezo.iam.oauth2.application.configuration.resource.OAuth2ResourceEndpointConfig;
import com.taldezo.iam.oauth2.infrastructure.credential.OAuth2AccessTokenExtractionService;
import com.taldezo.iam.oauth2.infrastructure.validation.OAuth2ResourceAccess;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;

public class OAuth2ResourceAccessModule extends PrivateModule {
	@Provides
	OAuth2AccessTokenExtractionService provideAccessTokenExtraction(OAuth2ResourceEndpointConfig endpointConfig, PluginConfigToLogic toLogic) {
		// The extraction service is whatever logic the plugin mapper builds from the endpoint's
		// access token authentication config.
		return toLogic.getLogic(endpointConfig.getAccessTokenAuthenticationConfig());
	}
	
	@Override
	protected void configure() {
		// This is an untargeted binding: Guice builds OAuth2ResourceAccess itself through its
		// injectable constructor.
		bind(OAuth2ResourceAccess.class);
		expose(OAuth2ResourceAccess.class);
	}
}
