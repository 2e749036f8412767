/*
 * Makes the flow federation session termination service injectable elsewhere by binding it
 * privately and exposing only the interface. Outside this module, the implementation class cannot
 * be injected through this binding.
 */
package com.taldezo.iam.saml2.infrastructure.factory;

import com.taldezo.iam.saml2.domain.service.Saml2FlowFederationSessionTerminationService;
import com.taldezo.iam.saml2.infrastructure.service.Saml2FlowFederationSessionTerminationServiceImpl;
import com.google.inject.PrivateModule;

/**
 * Guice module that binds {@link Saml2FlowFederationSessionTerminationService} with implementation.
 */
public final class Saml2FlowFederationSessionTerminationServiceModule extends PrivateModule {

	@Override
	protected void configure() {
		bind(Saml2FlowFederationSessionTerminationService.class)
				.to(Saml2FlowFederationSessionTerminationServiceImpl.class);
		expose(Saml2FlowFederationSessionTerminationService.class);
	}

}
