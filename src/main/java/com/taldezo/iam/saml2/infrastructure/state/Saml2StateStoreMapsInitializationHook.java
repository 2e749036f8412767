/*
 * Makes the SAML2 library's named data maps persistent by registering, once application
 * initialization has finished, a state-repository-backed map for each of thirteen
 * Saml2DataMapProvider ids. Each registration pairs a storage name with a serializer for that
 * map's value type. All maps share the one injected repository provider. The storage name keeps
 * their entries apart even where two ids use the same serializer class, as with the two
 * IDPSessionSerializer maps.
 */
package com.taldezo.iam.saml2.infrastructure.state;

import com.taldezo.iam.common.api.infrastructure.ApplicationInitializationHook;
import com.taldezo.iam.common.domain.service.state.StateRepository;
import com.taldezo.iam.openfedlib.saml2.state.Saml2DataMapProvider;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

public final class Saml2StateStoreMapsInitializationHook implements ApplicationInitializationHook {

	/**
	 * A Provider rather than the repository itself; it is handed unchanged to every map, which
	 * calls get() on each operation, so the repository is looked up per access and not here.
	 */
	private final Provider<StateRepository> stateStore;

	@Inject
	public Saml2StateStoreMapsInitializationHook(Provider<StateRepository> stateStore) {
		this.stateStore = stateStore;
	}

	@Override
	@SuppressFBWarnings(value = "ST_WRITE_TO_STATIC_FROM_INSTANCE_METHOD")
	public void onAppInitializationFinished() {
		Saml2DataMapProvider.registerDataMap(Saml2DataMapProvider.DataMapId.IDP_AUTHN_CONTEXT_CACHE,
				new StateStoreBackedSaml2DataMap<>(stateStore,
						"IDPCache.authnContextCache",
						new AuthnContextSetSerializer()));
		Saml2DataMapProvider.registerDataMap(Saml2DataMapProvider.DataMapId.IDP_AUTHN_REQUEST_CACHE,
				new StateStoreBackedSaml2DataMap<>(stateStore,
						"IDPCache.authnRequestCache",
						new AuthnRequestSerializer()));
		Saml2DataMapProvider.registerDataMap(Saml2DataMapProvider.DataMapId.IDP_IDP_AUTHN_CONTEXT_CACHE,
				new StateStoreBackedSaml2DataMap<>(stateStore,
						"IDPCache.idpAuthnContextCache",
						new AuthnContextSerializer()));
		Saml2DataMapProvider.registerDataMap(Saml2DataMapProvider.DataMapId.IDP_IDP_SESSIONS_BY_INDICES,
				new StateStoreBackedSaml2DataMap<>(stateStore,
						"IDPCache.idpSessionsByIndices",
						new IDPSessionSerializer()));
		Saml2DataMapProvider.registerDataMap(Saml2DataMapProvider.DataMapId.IDP_IS_SESSION_UPGRADE_CACHE,
				new StateStoreBackedSaml2DataMap<>(stateStore,
						"IDPCache.isSessionUpgradeCache",
						new IdentitySerializer()));
		Saml2DataMapProvider.registerDataMap(Saml2DataMapProvider.DataMapId.IDP_OLD_IDP_SESSION_CACHE,
				new StateStoreBackedSaml2DataMap<>(stateStore,
						"IDPCache.oldIDPSessionCache",
						new IDPSessionSerializer()));
		Saml2DataMapProvider.registerDataMap(Saml2DataMapProvider.DataMapId.IDP_RELAY_STATE_CACHE,
				new StateStoreBackedSaml2DataMap<>(stateStore,
						"IDPCache.relayStateCache",
						new IdentitySerializer()));
		Saml2DataMapProvider.registerDataMap(Saml2DataMapProvider.DataMapId.IDP_RESPONSES_BY_ARTIFACT,
				new StateStoreBackedSaml2DataMap<>(stateStore,
						"IDPCache.responsesByArtifacts",
						new ResponseSerializer()));
		Saml2DataMapProvider.registerDataMap(Saml2DataMapProvider.DataMapId.SP_ASSERTION_BY_ID_CACHE,
				new StateStoreBackedSaml2DataMap<>(stateStore,
						"IDPCache.assertionByIdCache",
						new IdentitySerializer()));
		// Storage names here are scoped by prefix as written; the key of every entry in the map is
		// combined with this exact string, so renaming it leaves entries stored under the old name
		// unreachable.
		Saml2DataMapProvider.registerDataMap(Saml2DataMapProvider.DataMapId.SP_FED_SESSION_LISTS_BY_NAME_ID,
				new StateStoreBackedSaml2DataMap<>(stateStore,
						"SPCache.fedSessionListsByNameIDInfoKey",
						new SPFedSessionListSerializer()));
		Saml2DataMapProvider.registerDataMap(Saml2DataMapProvider.DataMapId.SP_LOGOUT_REQUEST_ID_HASH,
				new StateStoreBackedSaml2DataMap<>(stateStore,
						"SPCache.logoutRequestIDHash",
						new LogoutRequestSerializer()));
		Saml2DataMapProvider.registerDataMap(Saml2DataMapProvider.DataMapId.SP_REQUEST_HASH,
				new StateStoreBackedSaml2DataMap<>(stateStore,
						"SPPCache.requestHash",
						new AuthnRequestSerializer()));
		Saml2DataMapProvider.registerDataMap(Saml2DataMapProvider.DataMapId.SP_RELAY_STATE_HASH,
				new StateStoreBackedSaml2DataMap<>(stateStore, "SPCache.relayStateHash", new IdentitySerializer()));
	}

}
