/*
 * Keeps federation sessions for IdP-initiated single logout in a Saml2DataMap, keyed by the string
 * value of a freshly generated Saml2IdpInitiatedSloId. save stores the session under a new id and
 * returns that id. readOnce takes the entry out again.
 */
package com.taldezo.iam.saml2.infrastructure.idp.logout;

import com.taldezo.iam.openfedlib.saml2.state.Saml2DataMap;
import com.taldezo.iam.saml2.domain.model.idp.logout.Saml2IdpInitiatedSloId;
import com.taldezo.iam.saml2.domain.model.session.FlowFederationSession;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import java.util.Optional;

public final class Saml2IdpInitiatedSloFederationSessionCacheImpl implements Saml2IdpInitiatedSloFederationSessionCache {

    private final Provider<Saml2DataMap<FlowFederationSession>> dataMap;

    /**
     * @param dataMap provider of the data map storing the federation sessions
     */
    @Inject
    public Saml2IdpInitiatedSloFederationSessionCacheImpl(final Provider<Saml2DataMap<FlowFederationSession>> dataMap) {
        this.dataMap = dataMap;
    }

    @Override
    public Saml2IdpInitiatedSloId save(final FlowFederationSession federationSession) {
        final Saml2IdpInitiatedSloId sessionId = Saml2IdpInitiatedSloId.newIdpInitiatedSloId();
        dataMap.get().put(sessionId.value(), federationSession);
        return sessionId;
    }

    @Override
    public Optional<FlowFederationSession> readOnce(final Saml2IdpInitiatedSloId loId) {
        // Removing instead of reading makes the read consume the entry; a null from remove becomes
        // an empty Optional.
        return Optional.ofNullable(dataMap.get().remove(loId.value()));
    }
}
