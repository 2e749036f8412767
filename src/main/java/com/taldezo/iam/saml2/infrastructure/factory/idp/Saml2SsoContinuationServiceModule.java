/*
 * Binds the SSO continuation service to its implementation with request scope, giving one instance
 * per HTTP request, and exposes only the interface to other modules.
 */
package com.taldezo.iam.saml2.infrastructure.factory.idp;

import com.taldezo.iam.saml2.application.service.idp.Saml2SsoContinuationService;
import com.taldezo.iam.saml2.infrastructure.idp.Saml2SsoContinuationServiceImpl;
import com.google.inject.PrivateModule;
import com.google.inject.servlet.RequestScoped;

public final class Saml2SsoContinuationServiceModule extends PrivateModule {

	@Override
	protected void configure() {
		bind(Saml2SsoContinuationService.class).to(Saml2SsoContinuationServiceImpl.class).in(RequestScoped.class);
		expose(Saml2SsoContinuationService.class);
	}
}
