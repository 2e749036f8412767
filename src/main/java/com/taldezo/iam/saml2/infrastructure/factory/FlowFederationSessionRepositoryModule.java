/*
 * Guice private module that maps the flow federation session repository interface to its
 * implementation and exposes only the interface, so other modules can inject the interface but not
 * the implementation.
 */
package com.taldezo.iam.saml2.infrastructure.factory;

import com.taldezo.iam.saml2.domain.model.session.FlowFederationSessionRepository;
import com.taldezo.iam.saml2.infrastructure.session.FlowFederationSessionRepositoryImpl;
import com.google.inject.PrivateModule;

public final class FlowFederationSessionRepositoryModule extends PrivateModule {

	@Override
	protected void configure() {
		bind(FlowFederationSessionRepository.class).to(FlowFederationSessionRepositoryImpl.class);
		expose(FlowFederationSessionRepository.class);
	}
}
