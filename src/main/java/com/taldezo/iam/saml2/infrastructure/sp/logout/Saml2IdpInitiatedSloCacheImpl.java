/*
 * Stores each logout entry in a Saml2DataMap keyed by the string value of a newly generated
 * continuation ID. save pairs the session and logout data into one record and returns the ID.
 * readOnce removes the entry while returning it, so each ID can be redeemed only once.
 */
package com.taldezo.iam.saml2.infrastructure.sp.logout;

import com.taldezo.iam.openfedlib.saml2.state.Saml2DataMap;
import com.taldezo.iam.saml2.domain.model.session.FlowFederationSession;
import com.taldezo.iam.saml2.domain.model.sp.logout.Saml2SpSloContinuationId;
import com.taldezo.iam.openfedlib.saml2.profile.LogoutRequestDataContainer;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import java.util.Optional;

public final class Saml2IdpInitiatedSloCacheImpl implements Saml2IdpInitiatedSloCache {

    /**
     * Resolved through the Provider on every call, so the injector decides which map instance each
     * operation sees.
     */
    private final Provider<Saml2DataMap<Saml2IdpInitiatedSloCacheEntry>> dataMap;

    @Inject
    public Saml2IdpInitiatedSloCacheImpl(
            Provider<Saml2DataMap<Saml2IdpInitiatedSloCacheEntry>> dataMap
    ) {
        this.dataMap = dataMap;
    }

    @Override
    public Saml2SpSloContinuationId save(FlowFederationSession federationSession, LogoutRequestDataContainer logoutData) {
        final Saml2SpSloContinuationId continuationId = Saml2SpSloContinuationId.newSloContinuationId();
        dataMap.get().put(continuationId.value(), new Saml2IdpInitiatedSloCacheEntry(federationSession, logoutData));
        return continuationId;
    }

    @Override
    public Optional<Saml2IdpInitiatedSloCacheEntry> readOnce(Saml2SpSloContinuationId continuationId) {
        // remove both fetches and deletes; an unknown or already used ID gives null, which becomes
        // an empty Optional.
        return Optional.ofNullable(this.dataMap.get().remove(continuationId.value()));
    }
}
