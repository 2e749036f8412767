/*
 * Exposes two bindings to the surrounding injector, both taken from the injected
 * OAuth2AccessTokenStringValueProviderConfig: the access token loader it holds, and a settings
 * object built from its token endpoint URL. The @Exposed marks make these private-module bindings
 * visible outside, and configure stays empty because the @Provides methods declare everything.
 */
package com.taldezo.iam.oauth2.infrastructure.factory.valueprovider;

import com.taldezo.iam.base.api.infrastructure.plugin.ModuleForConfig;
import com.taldezo.iam.core.domain.service.OAuth2ClientCredentialsGrantAccessTokenLoader;
import com.taldezo.iam.oauth2.application.configuration.valueprovider.OAuth2AccessTokenStringValueProviderConfig;
import com.taldezo.iam.oauth2.domain.model.valueprovider.OAuth2AccessTokenSettings;
import com.google.inject.Exposed;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;

/**
 * Guice module for OAuth2 access token based variable value providers
 *
 */
@ModuleForConfig(OAuth2AccessTokenStringValueProviderConfig.class)
public final class OAuth2AccessTokenValueProviderModule extends PrivateModule {

	@Provides
	@Exposed
	OAuth2ClientCredentialsGrantAccessTokenLoader provideRemoteAccessTokenLoader(
			OAuth2AccessTokenStringValueProviderConfig config) {
		return config.getRemoteAccessTokenLoader();
	}

	@Provides
	@Exposed
	OAuth2AccessTokenSettings provideOAuth2AccessTokenSettings(OAuth2AccessTokenStringValueProviderConfig config) {
		// Unscoped, so Guice runs this and builds a new settings object for each injection.
		return new OAuth2AccessTokenSettings(config.getTokenEndpointURL());
	}


	@Override
	protected void configure() {
	}



}
