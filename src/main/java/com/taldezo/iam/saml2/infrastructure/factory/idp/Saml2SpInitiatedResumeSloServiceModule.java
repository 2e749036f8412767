/*
 * Binds the SP-initiated resume SLO service to its implementation in request scope, so each HTTP
 * request gets one shared instance, and exposes only the interface.
 */
package com.taldezo.iam.saml2.infrastructure.factory.idp;

import com.taldezo.iam.saml2.application.service.idp.Saml2SpInitiatedResumeSloService;
import com.taldezo.iam.saml2.infrastructure.service.idp.logout.Saml2SpInitiatedResumeSloServiceImpl;
import com.google.inject.PrivateModule;
import com.google.inject.servlet.RequestScoped;

public final class Saml2SpInitiatedResumeSloServiceModule extends PrivateModule {

	@Override
	protected void configure() {
		bind(Saml2SpInitiatedResumeSloService.class).to(Saml2SpInitiatedResumeSloServiceImpl.class)
				.in(RequestScoped.class);
		expose(Saml2SpInitiatedResumeSloService.class);
	}
}
