/*
 * Contract for holding an IdP-initiated logout's federation session together with its logout
 * request data under a freshly issued continuation ID, to be fetched once later.
 */
package com.taldezo.iam.saml2.infrastructure.sp.logout;

import com.taldezo.iam.saml2.domain.model.session.FlowFederationSession;
import com.taldezo.iam.saml2.domain.model.sp.logout.Saml2SpSloContinuationId;
import com.taldezo.iam.openfedlib.saml2.profile.LogoutRequestDataContainer;

import java.util.Optional;

public interface Saml2IdpInitiatedSloCache {

    record Saml2IdpInitiatedSloCacheEntry(
            FlowFederationSession federationSession,
            LogoutRequestDataContainer logoutData
    ) {

    }

    Saml2SpSloContinuationId save(FlowFederationSession federationSession,
            LogoutRequestDataContainer logoutData);

    /**
     * In the implementation shown, a second read with the same ID comes back empty.
     */
    Optional<Saml2IdpInitiatedSloCacheEntry> readOnce(Saml2SpSloContinuationId continuationId);
}
