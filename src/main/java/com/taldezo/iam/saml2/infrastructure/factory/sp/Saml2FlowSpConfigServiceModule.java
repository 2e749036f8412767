/*
 * Binds the flow SP config service to its implementation inside a private module and exposes only
 * the interface.
 */
package com.taldezo.iam.saml2.infrastructure.factory.sp;

import com.taldezo.iam.saml2.domain.service.Saml2FlowSpConfigService;
import com.taldezo.iam.saml2.infrastructure.service.Saml2FlowSpConfigServiceImpl;
import com.google.inject.PrivateModule;
import com.google.inject.servlet.RequestScoped;

public final class Saml2FlowSpConfigServiceModule extends PrivateModule {

	@Override
	protected void configure() {
		// With request scope there is one instance per HTTP request, and injecting it outside a
		// request scope fails with an out-of-scope error.
		bind(Saml2FlowSpConfigService.class).to(Saml2FlowSpConfigServiceImpl.class).in(RequestScoped.class);
		expose(Saml2FlowSpConfigService.class);
	}

}
