/*
 * Wires the SLO service, which is the module's single exposed binding, alongside a private
 * SP-initiated start service and logout-resume redirect service. The logout URI is the custom one
 * from the flow IDP config or, when that is unset, the common UI logout URI.
 */
package com.taldezo.iam.saml2.infrastructure.factory.idp;

import com.taldezo.iam.saml2.application.configuration.Saml2FlowIdpConfig;
import com.taldezo.iam.saml2.application.service.Saml2LogoutResumeRedirectService;
import com.taldezo.iam.saml2.application.service.idp.Saml2SloService;
import com.taldezo.iam.saml2.application.service.idp.Saml2SpInitiatedStartSloService;
import com.taldezo.iam.saml2.infrastructure.Saml2CommonSpaUrls;
import com.taldezo.iam.saml2.infrastructure.idp.Saml2SpInitiatedStartSloServiceImpl;
import com.taldezo.iam.saml2.infrastructure.service.Saml2LogoutResumeRedirectServiceImpl;
import com.taldezo.iam.saml2.infrastructure.service.idp.logout.Saml2SloServiceImpl;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;

import java.net.URI;

public final class Saml2SloServiceModule extends PrivateModule {

	/**
	 * This URI binding is unannotated but unexposed, so it does not conflict with the identical
	 * provider in the IDP-initiated SLO module; each stays inside its own private injector.
	 */
	@Provides
	URI provideLogoutUri(Saml2FlowIdpConfig config) {
		return config.getCustomLogoutUri().orElse(Saml2CommonSpaUrls.UI_LOGOUT_URI.uri());
	}

	@Override
	protected void configure() {
		bind(Saml2SpInitiatedStartSloService.class).to(Saml2SpInitiatedStartSloServiceImpl.class);
		bind(Saml2LogoutResumeRedirectService.class).to(Saml2LogoutResumeRedirectServiceImpl.class);
		bind(Saml2SloService.class).to(Saml2SloServiceImpl.class);
		expose(Saml2SloService.class);
	}
}
