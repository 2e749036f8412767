/*
 * Binds the SP-initiated SSO service to its implementation with one instance per HTTP request, and
 * exposes only the interface from this private module.
 */
package com.taldezo.iam.saml2.infrastructure.factory.sp;

import com.taldezo.iam.saml2.application.service.sp.Saml2SpInitiatedSsoService;
import com.taldezo.iam.saml2.infrastructure.service.sp.Saml2SpInitiatedSsoServiceImpl;
import com.google.inject.PrivateModule;
import com.google.inject.servlet.RequestScoped;

public final class Saml2SpInitiatedSsoServiceModule extends PrivateModule {

	@Override
	protected void configure() {
		bind(Saml2SpInitiatedSsoService.class).to(Saml2SpInitiatedSsoServiceImpl.class).in(RequestScoped.class);
		expose(Saml2SpInitiatedSsoService.class);
	}
}
