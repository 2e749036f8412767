/*
 * A Guice private module, selected for the basic-auth client secret method configuration, exposes
 * settings holding the charset used for that method.
 */
package com.taldezo.iam.oauth2.infrastructure.factory.rest;

import com.taldezo.iam.base.api.infrastructure.plugin.ModuleForConfig;
import com.taldezo.iam.oauth2.application.configuration.clientauthentication.OAuth2BasicAuthClientSecretMethodConfig;
import com.taldezo.iam.oauth2.domain.service.clientauthentication.clientsecret.OAuth2BasicAuthClientSecretMethodSettings;
import com.google.inject.Exposed;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;

import java.nio.charset.Charset;

@ModuleForConfig(OAuth2BasicAuthClientSecretMethodConfig.class)
public final class OAuth2BasicAuthClientSecretMethodModule extends PrivateModule {
	
	@Provides
	@Exposed
	OAuth2BasicAuthClientSecretMethodSettings provideOAuth2BasicAuthClientSecretMethodSettings(OAuth2BasicAuthClientSecretMethodConfig config) {
		// Charset.forName throws IllegalCharsetNameException or UnsupportedCharsetException for an
		// invalid or unknown name. That error surfaces when these settings are first injected, not
		// when the config is loaded.
		return new OAuth2BasicAuthClientSecretMethodSettings(Charset.forName(config.getCharset()));
	}
	
	@Override
	protected void configure() {
		// nothing to do
	}
}
