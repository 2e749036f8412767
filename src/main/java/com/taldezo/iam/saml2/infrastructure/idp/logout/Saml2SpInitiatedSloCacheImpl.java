/*
 * Keeps federation sessions for SP-initiated single logout, each paired with its SLO attributes in
 * one Saml2SpInitiatedSloCacheEntry, in a Saml2DataMap. The map is keyed by the string value of a
 * freshly generated Saml2SpInitiatedSloId. save returns that id, and readOnce takes the entry out
 * again.
 */
package com.taldezo.iam.saml2.infrastructure.idp.logout;

import com.taldezo.iam.openfedlib.saml2.state.Saml2DataMap;
import com.taldezo.iam.saml2.domain.model.idp.logout.Saml2SpInitiatedSloAttributes;
import com.taldezo.iam.saml2.domain.model.idp.logout.Saml2SpInitiatedSloId;
import com.taldezo.iam.saml2.domain.model.session.FlowFederationSession;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import java.util.Optional;

public final class Saml2SpInitiatedSloCacheImpl implements Saml2SpInitiatedSloCache {

    private final Provider<Saml2DataMap<Saml2SpInitiatedSloCacheEntry>> dataMap;

    /**
     * @param dataMap provider of the data map storing the federation sessions and SP initiated SLO attributes
     */
    @Inject
    public Saml2SpInitiatedSloCacheImpl(final Provider<Saml2DataMap<Saml2SpInitiatedSloCacheEntry>> dataMap) {
        this.dataMap = dataMap;
    }

    @Override
    public Saml2SpInitiatedSloId save(final FlowFederationSession federationSession, final Saml2SpInitiatedSloAttributes loAttributes) {
        final Saml2SpInitiatedSloId sessionId = Saml2SpInitiatedSloId.newSpInitiatedSloId();
        // Session and attributes are stored as one record, so readOnce always returns them
        // together.
        dataMap.get().put(sessionId.value(), new Saml2SpInitiatedSloCacheEntry(federationSession, loAttributes));
        return sessionId;
    }

    @Override
    public Optional<Saml2SpInitiatedSloCacheEntry> readOnce(final Saml2SpInitiatedSloId loId) {
        // Removing instead of reading makes the read consume the entry; a null from remove becomes
        // an empty Optional.
        return Optional.ofNullable(dataMap.get().remove(loId.value()));
    }
}
