/*
 * A Guice private module, selected for the parameter client secret method configuration, exposes
 * settings naming the request parameters for the client id and the client secret.
 */
package com.taldezo.iam.oauth2.infrastructure.factory.rest;

import com.taldezo.iam.base.api.infrastructure.plugin.ModuleForConfig;
import com.taldezo.iam.oauth2.application.configuration.clientauthentication.OAuth2ParameterClientSecretMethodConfig;
import com.taldezo.iam.oauth2.domain.service.clientauthentication.clientsecret.OAuth2ParameterClientSecretMethodSettings;
import com.google.inject.Exposed;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;

@ModuleForConfig(OAuth2ParameterClientSecretMethodConfig.class)
public final class OAuth2ParameterClientSecretMethodModule extends PrivateModule {
	
	@Provides
	@Exposed
	OAuth2ParameterClientSecretMethodSettings provideOAuth2ParameterClientSecretMethodSettings(OAuth2ParameterClientSecretMethodConfig config) {
		// The constructor takes the client id name first and the parameter name second, in that
		// order.
		return new OAuth2ParameterClientSecretMethodSettings(config.getClientIdName(), config.getParameterName());
	}
	
	@Override
	protected void configure() {
		// nothing to do
	}
}
