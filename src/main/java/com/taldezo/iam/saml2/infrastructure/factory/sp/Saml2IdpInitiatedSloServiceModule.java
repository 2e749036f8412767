/*
 * Wires the IdP-initiated single logout service together with its cache, which is stored through
 * the shared state repository, and the logout page URI. Only the service implementation is
 * exposed. The cache, its data map and the URI binding stay private to this module, so other
 * modules can bind their own URI without a conflict.
 */
package com.taldezo.iam.saml2.infrastructure.factory.sp;

import com.taldezo.iam.base.api.domain.model.exception.ServiceConfigurationException;
import com.taldezo.iam.common.domain.service.state.StateRepository;
import com.taldezo.iam.openfedlib.saml2.state.Saml2DataMap;
import com.taldezo.iam.saml2.application.configuration.SamlConfig;
import com.taldezo.iam.saml2.infrastructure.Saml2CommonSpaUrls;
import com.taldezo.iam.saml2.infrastructure.service.sp.logout.Saml2IdpInitiatedSloServiceImpl;
import com.taldezo.iam.saml2.infrastructure.sp.logout.Saml2IdpInitiatedSloCache;
import com.taldezo.iam.saml2.infrastructure.sp.logout.Saml2IdpInitiatedSloCacheImpl;
import com.taldezo.iam.saml2.infrastructure.state.Saml2IdpInitiatedSloCacheEntrySerializer;
import com.taldezo.iam.saml2.infrastructure.state.StateStoreBackedSaml2DataMap;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;

import jakarta.inject.Provider;

import java.net.URI;
import java.util.Optional;

public final class Saml2IdpInitiatedSloServiceModule extends PrivateModule {

	@Provides
	URI provideUiLogoutUri(Optional<SamlConfig> samlConfig) {
		// The SAML config is injected as an Optional and checked by checkPresent with the given
		// message; a configured custom SP logout URI takes precedence over the default UI logout
		// URI.
		return ServiceConfigurationException.checkPresent(samlConfig, "No SAML2 configuration")
				.getCustomSpLogoutUri()
				.orElse(Saml2CommonSpaUrls.UI_LOGOUT_URI.uri());
	}

	@Provides
	Saml2DataMap<Saml2IdpInitiatedSloCache.Saml2IdpInitiatedSloCacheEntry> provideSaml2SpInitiatedSloCacheEntryDataMap(
			Provider<StateRepository> stateRepository
	) {
		// The Provider is passed instead of a resolved repository, so no repository instance is
		// needed when this binding is created; the entries use the dedicated serializer.
		return new StateStoreBackedSaml2DataMap<>(stateRepository, "Saml2IdpInitiatedSloCache", new Saml2IdpInitiatedSloCacheEntrySerializer());
	}

	@Override
	protected void configure() {
		bind(Saml2IdpInitiatedSloCache.class).to(Saml2IdpInitiatedSloCacheImpl.class);
		// The untargeted binding makes the concrete class injectable here so that expose can
		// publish it; callers depend on the implementation type, not on an interface.
		bind(Saml2IdpInitiatedSloServiceImpl.class);
		expose(Saml2IdpInitiatedSloServiceImpl.class);
	}
}
