/*
 * Guice private module that wires the federation-session usage service, exposing that one binding
 * to the rest of the injector while the IdP cache service binding stays visible only inside this
 * module.
 */
package com.taldezo.iam.authentication.infrastructure.factory.saml2;

import com.taldezo.iam.saml2.domain.model.session.FlowFederationSessionUsage;
import com.taldezo.iam.saml2.domain.service.Saml2LibraryIdpCacheService;
import com.taldezo.iam.saml2.infrastructure.service.idp.Saml2LibraryIdpCacheServiceImpl;
import com.taldezo.iam.saml2.infrastructure.session.FlowFederationSessionUsageImpl;
import com.google.inject.PrivateModule;

public final class FlowFederationSessionUsageModule extends PrivateModule {

	@Override
	protected void configure() {
		// Private binding, so other modules never see this cache implementation, and another
		// private module can bind the same interface without a conflict.
		bind(Saml2LibraryIdpCacheService.class).to(Saml2LibraryIdpCacheServiceImpl.class);
		bind(FlowFederationSessionUsage.class).to(FlowFederationSessionUsageImpl.class);
		// Only the session-usage interface leaves the module; its implementation is still built
		// inside it, so its dependencies resolve against the private cache binding above.
		expose(FlowFederationSessionUsage.class);
	}

}
