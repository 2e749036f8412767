/*
 * Wires SP-initiated single sign-on: the SSO service is exposed, while the session provider, the
 * session termination service and the AuthnRequest extractor stay private. All four bindings are
 * request scoped, so within one HTTP request each is created at most once and shared by everything
 * that injects it.
 */
package com.taldezo.iam.saml2.infrastructure.factory.idp;

import com.taldezo.iam.saml2.application.service.idp.Saml2SpInitiatedSsoService;
import com.taldezo.iam.saml2.infrastructure.service.Saml2SessionProvider;
import com.taldezo.iam.saml2.infrastructure.service.Saml2SessionProviderImpl;
import com.taldezo.iam.saml2.infrastructure.service.idp.Saml2AuthnRequestExtractor;
import com.taldezo.iam.saml2.infrastructure.service.idp.Saml2AuthnRequestExtractorImpl;
import com.taldezo.iam.saml2.infrastructure.service.idp.Saml2SessionTerminationService;
import com.taldezo.iam.saml2.infrastructure.service.idp.Saml2SessionTerminationServiceImpl;
import com.taldezo.iam.saml2.infrastructure.service.idp.Saml2SpInitiatedSsoServiceImpl;
import com.google.inject.PrivateModule;
import com.google.inject.servlet.RequestScoped;

public final class Saml2SpInitiatedSsoServiceModule extends PrivateModule {

	@Override
	protected void configure() {
		bind(Saml2SessionProvider.class).to(Saml2SessionProviderImpl.class).in(RequestScoped.class);
		bind(Saml2SessionTerminationService.class).to(Saml2SessionTerminationServiceImpl.class).in(RequestScoped.class);
		bind(Saml2AuthnRequestExtractor.class).to(Saml2AuthnRequestExtractorImpl.class).in(RequestScoped.class);
		bind(Saml2SpInitiatedSsoService.class).to(Saml2SpInitiatedSsoServiceImpl.class).in(RequestScoped.class);
		// Because only the SSO service is exposed, the three helpers cannot be injected outside
		// this module.
		expose(Saml2SpInitiatedSsoService.class);
	}
}
