/*
 * A Guice private module, selected for the mTLS client authentication configuration, exposes the
 * configured list of certificate status checkers.
 */
package com.taldezo.iam.oauth2.infrastructure.factory.rest;

import com.taldezo.iam.base.api.infrastructure.plugin.ModuleForConfig;
import com.taldezo.iam.oauth2.application.configuration.clientauthentication.OAuth2ClientMTLSAuthenticationConfig;
import com.taldezo.iam.security.certificate.CertificateStatusChecker;
import com.google.inject.Exposed;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;

import java.util.List;

@ModuleForConfig(OAuth2ClientMTLSAuthenticationConfig.class)
public final class OAuth2ClientMTLSAuthenticationModule extends PrivateModule {
	
	@Provides
	@Exposed
	List<CertificateStatusChecker> provideCertificateStatusCheckers(OAuth2ClientMTLSAuthenticationConfig config) {
		// The list is returned as the config provides it and is injected as
		// List<CertificateStatusChecker>.
		return config.getCertStatusCheckers();
	}

	@Override
	protected void configure() {
		// Nothing to do
	}
}
