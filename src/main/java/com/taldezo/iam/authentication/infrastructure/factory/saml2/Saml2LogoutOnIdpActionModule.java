/*
 * The only binding visible outside is the logout action service. Its session cache, the
 * FlowFederationSession data map and the clear-gateway-session setting are private inputs built
 * here.
 */
package com.taldezo.iam.authentication.infrastructure.factory.saml2;

import com.taldezo.iam.common.domain.service.state.StateRepository;
import com.taldezo.iam.openfedlib.saml2.state.Saml2DataMap;
import com.taldezo.iam.saml2.application.configuration.Saml2FlowIdpConfig;
import com.taldezo.iam.saml2.domain.model.logout.Saml2ClearGatewaySessionOnSloSetting;
import com.taldezo.iam.saml2.domain.model.session.FlowFederationSession;
import com.taldezo.iam.saml2.domain.service.idp.logout.Saml2LogoutActionOnIdpService;
import com.taldezo.iam.saml2.infrastructure.idp.logout.Saml2IdpInitiatedSloFederationSessionCache;
import com.taldezo.iam.saml2.infrastructure.idp.logout.Saml2IdpInitiatedSloFederationSessionCacheImpl;
import com.taldezo.iam.saml2.infrastructure.service.idp.logout.Saml2LogoutActionOnIdpServiceImpl;
import com.taldezo.iam.saml2.infrastructure.state.FlowFederationSessionSerializer;
import com.taldezo.iam.saml2.infrastructure.state.StateStoreBackedSaml2DataMap;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;

import jakarta.inject.Provider;

/**
 * Binds specific implementations of services to handle an IdP-initiated SAML 2.0 Single Logout.
 */
public final class Saml2LogoutOnIdpActionModule extends PrivateModule {

	/**
	 * Taking a Provider defers the state repository lookup until the data map uses it, instead of
	 * at injection time.
	 */
	@Provides
	Saml2DataMap<FlowFederationSession> provideFlowFederationSessionDataMap(
			final Provider<StateRepository> stateStore) {
		// The name "Saml2IdpInitiatedSloId" differs from the one used for SP-initiated logout, so
		// the two flows keep their session entries apart in the shared state store.
		return new StateStoreBackedSaml2DataMap<>(stateStore, "Saml2IdpInitiatedSloId",
				new FlowFederationSessionSerializer());
	}

	@Provides
	Saml2ClearGatewaySessionOnSloSetting provideClearGatewaySessionOnSlo(final Saml2FlowIdpConfig config) {
		// Copies the flow IdP config flag into a typed setting at injection time.
		return new Saml2ClearGatewaySessionOnSloSetting(config.isClearGatewaySessionOnSlo());
	}

	@Override
	protected void configure() {
		// Private binding, so the same cache type and data map type can be bound differently by
		// other private modules without a clash.
		bind(Saml2IdpInitiatedSloFederationSessionCache.class)
				.to(Saml2IdpInitiatedSloFederationSessionCacheImpl.class);
		bind(Saml2LogoutActionOnIdpService.class).to(Saml2LogoutActionOnIdpServiceImpl.class);
		expose(Saml2LogoutActionOnIdpService.class);
	}

}
