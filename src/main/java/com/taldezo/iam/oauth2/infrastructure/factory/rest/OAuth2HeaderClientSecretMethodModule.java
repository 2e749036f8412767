/*
 * A Guice private module, selected for the header client secret method configuration, exposes
 * settings that describe how a client secret is carried in a request header.
 */
package com.taldezo.iam.oauth2.infrastructure.factory.rest;

import com.taldezo.iam.base.api.infrastructure.plugin.ModuleForConfig;
import com.taldezo.iam.oauth2.application.configuration.clientauthentication.OAuth2HeaderClientSecretMethodConfig;
import com.taldezo.iam.oauth2.domain.service.clientauthentication.clientsecret.OAuth2HeaderClientSecretMethodSettings;
import com.google.inject.Exposed;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;

@ModuleForConfig(OAuth2HeaderClientSecretMethodConfig.class)
public final class OAuth2HeaderClientSecretMethodModule extends PrivateModule {
	
	@Provides
	@Exposed
	OAuth2HeaderClientSecretMethodSettings provideOAuth2HeaderClientSecretMethodSettings(OAuth2HeaderClientSecretMethodConfig config) {
		// Four values are copied one for one from the config into the settings builder: the header
		// field, the prefix, the secret format and whether to Base64-encode the secret value.
		return OAuth2HeaderClientSecretMethodSettings.builder()
				.headerField(config.getHeaderField())
				.headerPrefix(config.getHeaderPrefix())
				.clientSecretFormat(config.getClientSecretFormat())
				.base64EncodeClientSecretValue(config.isBase64EncodeClientSecretValue())
				.build();
	}
	
	@Override
	protected void configure() {
		// nothing to do
	}
}
