/*
 * Exposes the SP-initiated SLO cache and binds, privately, a data map that stores its entries
 * through the state repository. Entries are kept under the name "Saml2SpInitiatedSloCache" and
 * written with a dedicated entry serializer.
 */
package com.taldezo.iam.saml2.infrastructure.factory.idp;

import com.taldezo.iam.common.domain.service.state.StateRepository;
import com.taldezo.iam.openfedlib.saml2.state.Saml2DataMap;
import com.taldezo.iam.saml2.infrastructure.idp.logout.Saml2SpInitiatedSloCache;
import com.taldezo.iam.saml2.infrastructure.idp.logout.Saml2SpInitiatedSloCacheImpl;
import com.taldezo.iam.saml2.infrastructure.state.Saml2SpInitiatedSloCacheEntrySerializer;
import com.taldezo.iam.saml2.infrastructure.state.StateStoreBackedSaml2DataMap;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;

import jakarta.inject.Provider;

public final class Saml2SpInitiatedSloRepositoryModule extends PrivateModule {

	/**
	 * The data map is not exposed, so only objects created by this module's injector can receive
	 * it; the type is matched on its full generic signature.
	 */
	@Provides
	Saml2DataMap<Saml2SpInitiatedSloCache.Saml2SpInitiatedSloCacheEntry> provideSaml2SpInitiatedSloCacheEntryDataMap(Provider<StateRepository> stateRepository) {
		return new StateStoreBackedSaml2DataMap<>(stateRepository, "Saml2SpInitiatedSloCache",
				new Saml2SpInitiatedSloCacheEntrySerializer());
	}

	@Override
	protected void configure() {
		bind(Saml2SpInitiatedSloCache.class).to(Saml2SpInitiatedSloCacheImpl.class);
		expose(Saml2SpInitiatedSloCache.class);
	}
}
