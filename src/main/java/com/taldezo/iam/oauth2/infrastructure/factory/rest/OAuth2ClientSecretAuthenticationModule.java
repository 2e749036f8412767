/*
 * A Guice private module, bound to the client secret authentication config through its annotation,
 * registers no bindings of its own.
 */
package com.taldezo.iam.oauth2.infrastructure.factory.rest;

import com.taldezo.iam.base.api.infrastructure.plugin.ModuleForConfig;
import com.taldezo.iam.oauth2.application.configuration.clientauthentication.OAuth2ClientSecretAuthenticationConfig;
import com.google.inject.PrivateModule;

@ModuleForConfig(OAuth2ClientSecretAuthenticationConfig.class)
public final class OAuth2ClientSecretAuthenticationModule extends PrivateModule {
	
	@Override
	protected void configure() {
		// nothing to do
	}
}
