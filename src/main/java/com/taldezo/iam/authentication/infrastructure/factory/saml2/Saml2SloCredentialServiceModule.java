/*
 * Exposes a request-scoped SLO credential service that depends on an optional temporary credential
 * provider. The provider is derived per request from the flow IdP config when one is present. Only
 * the service interface leaves the module.
 */
package com.taldezo.iam.authentication.infrastructure.factory.saml2;

import com.taldezo.iam.base.api.infrastructure.plugin.PluginConfigToLogic;
import com.taldezo.iam.login.domain.model.targetapp.WafCredentialProvider;
import com.taldezo.iam.saml2.application.configuration.Saml2FlowIdpConfig;
import com.taldezo.iam.saml2.domain.service.Saml2SloCredentialService;
import com.taldezo.iam.saml2.infrastructure.service.Saml2SloCredentialServiceImpl;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;
import com.google.inject.servlet.RequestScoped;

import java.util.Optional;

public final class Saml2SloCredentialServiceModule extends PrivateModule {

	/**
	 * Request scope ties the credential provider to the config available in the current request.
	 */
	@Provides
	@RequestScoped
	Optional<WafCredentialProvider> provideSloTemporaryCredential(final Optional<Saml2FlowIdpConfig> config,
			final PluginConfigToLogic toLogic) {
		// Empty when there is no flow IdP config or when the config defines no temporary SLO
		// credential provider. Otherwise the configured provider is converted to plugin logic.
		return config.flatMap(Saml2FlowIdpConfig::getTemporarySloCredentialProvider)
				.map(toLogic::getLogic);
	}

	@Override
	protected void configure() {
		// The service is request scoped too, so it is not cached across requests.
		bind(Saml2SloCredentialService.class).to(Saml2SloCredentialServiceImpl.class).in(RequestScoped.class);
		expose(Saml2SloCredentialService.class);
	}

}
