/*
 * Keeps federation sessions in a Saml2DataMap keyed by the value of a freshly generated
 * SP-initiated logout ID. save returns that ID to the caller, and readOnce takes the session out
 * of the map, so each ID yields its session at most once.
 */
package com.taldezo.iam.saml2.infrastructure.sp.logout;

import com.taldezo.iam.openfedlib.saml2.state.Saml2DataMap;
import com.taldezo.iam.saml2.domain.model.session.FlowFederationSession;
import com.taldezo.iam.saml2.domain.model.sp.logout.Saml2SpInitiatedSloId;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import java.util.Optional;

public final class Saml2SpInitiatedSloFederationSessionCacheImpl implements Saml2SpInitiatedSloFederationSessionCache {

    private final Provider<Saml2DataMap<FlowFederationSession>> dataMap;

    @Inject
    public Saml2SpInitiatedSloFederationSessionCacheImpl(
            Provider<Saml2DataMap<FlowFederationSession>> dataMap
    ) {
        this.dataMap = dataMap;
    }

    @Override
    public Saml2SpInitiatedSloId save(FlowFederationSession federationSession) {
        final Saml2SpInitiatedSloId sloId = Saml2SpInitiatedSloId.newSpInitiatedSloId();
        dataMap.get().put(sloId.value(), federationSession);
        return sloId;
    }

    @Override
    public Optional<FlowFederationSession> readOnce(Saml2SpInitiatedSloId sloId) {
        // Because the entry is removed, a second read with the same ID returns empty.
        return Optional.ofNullable(this.dataMap.get().remove(sloId.value()));
    }
}
