/*
 * Sets up SP-initiated SAML 2.0 Single Logout. A private data map stores FlowFederationSession
 * entries in the state repository for a private session cache, and only the logout action service
 * built on them is exposed.
 */
package com.taldezo.iam.authentication.infrastructure.factory.saml2;

import com.taldezo.iam.common.domain.service.state.StateRepository;
import com.taldezo.iam.openfedlib.saml2.state.Saml2DataMap;
import com.taldezo.iam.saml2.domain.model.session.FlowFederationSession;
import com.taldezo.iam.saml2.domain.service.sp.logout.Saml2LogoutActionOnSpService;
import com.taldezo.iam.saml2.infrastructure.service.sp.logout.Saml2LogoutActionOnSpServiceImpl;
import com.taldezo.iam.saml2.infrastructure.sp.logout.Saml2SpInitiatedSloFederationSessionCache;
import com.taldezo.iam.saml2.infrastructure.sp.logout.Saml2SpInitiatedSloFederationSessionCacheImpl;
import com.taldezo.iam.saml2.infrastructure.state.FlowFederationSessionSerializer;
import com.taldezo.iam.saml2.infrastructure.state.StateStoreBackedSaml2DataMap;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;

import jakarta.inject.Provider;

/**
 * Binds specific implementations of services to handle an SP-initiated SAML 2.0 Single Logout.
 */
public final class Saml2LogoutOnSpActionModule extends PrivateModule {

	/**
	 * Guice accepts this binding alongside the identical key in the IdP-initiated logout module
	 * because each lives inside its own private module.
	 */
	@Provides
	Saml2DataMap<FlowFederationSession> provideFlowFederationSessionDataMap(
			final Provider<StateRepository> stateStore) {
		// The name "Saml2SpInitiatedSloId" keeps these entries apart from the IdP-initiated flow's
		// entries in the same state store. Serialisation goes through
		// FlowFederationSessionSerializer.
		return new StateStoreBackedSaml2DataMap<>(stateStore, "Saml2SpInitiatedSloId",
				new FlowFederationSessionSerializer());
	}

	/**
	 * Unlike the IdP-initiated module, no clear-gateway-session setting is provided here.
	 */
	@Override
	protected void configure() {
		bind(Saml2SpInitiatedSloFederationSessionCache.class)
				.to(Saml2SpInitiatedSloFederationSessionCacheImpl.class);
		bind(Saml2LogoutActionOnSpService.class).to(Saml2LogoutActionOnSpServiceImpl.class);
		expose(Saml2LogoutActionOnSpService.class);
	}

}
