/*
 * Exposes the SP-initiated SSO access service while keeping the IdP cache and IdP flow config
 * service bindings private. The service is created inside the module, so it gets these private
 * implementations.
 */
package com.taldezo.iam.authentication.infrastructure.factory.saml2;

import com.taldezo.iam.authentication.application.service.saml2.idp.Saml2SpInitiatedSsoAccessService;
import com.taldezo.iam.saml2.domain.service.Saml2IdpFlowConfigService;
import com.taldezo.iam.saml2.domain.service.Saml2LibraryIdpCacheService;
import com.taldezo.iam.saml2.infrastructure.service.idp.Saml2IdpFlowConfigServiceImpl;
import com.taldezo.iam.saml2.infrastructure.service.idp.Saml2LibraryIdpCacheServiceImpl;
import com.google.inject.PrivateModule;

public class Saml2SpInitiatedSsoAccessModule extends PrivateModule {

	@Override
	protected void configure() {
		bind(Saml2LibraryIdpCacheService.class).to(Saml2LibraryIdpCacheServiceImpl.class);
		bind(Saml2IdpFlowConfigService.class).to(Saml2IdpFlowConfigServiceImpl.class);
		// Untargeted binding, so Guice builds the concrete class within this private module and
		// its dependencies resolve to the private bindings above.
		bind(Saml2SpInitiatedSsoAccessService.class);
		expose(Saml2SpInitiatedSsoAccessService.class);
	}

}
