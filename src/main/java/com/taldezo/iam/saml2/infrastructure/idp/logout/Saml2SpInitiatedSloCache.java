package com.taldezo.iam.saml2.infrastructure.idp.logout;

import com.taldezo.iam.saml2.domain.model.idp.logout.Saml2SpInitiatedSloAttributes;
import com.taldezo.iam.saml2.domain.model.idp.logout.Saml2SpInitiatedSloId;
import com.taldezo.iam.saml2.domain.model.session.FlowFederationSession;

import java.util.Optional;

/**
 * Single-use store that pairs a federation session with its SP-initiated SLO attributes. Each
 * entry is keyed by a newly generated Saml2SpInitiatedSloId.
 */
public interface Saml2SpInitiatedSloCache {

    /**
     * The session and its attributes are stored and returned as one entry, so a single readOnce
     * yields both or neither.
     */
    record Saml2SpInitiatedSloCacheEntry(FlowFederationSession federationSession, Saml2SpInitiatedSloAttributes attributes) {
    }

    /**
     * Stores a {@link com.taldezo.iam.saml2.domain.model.session.FlowFederationSession} in a storage. The FlowFederationSession is associated with a newly generated
     * {@link Saml2SpInitiatedSloId}.
     * @param federationSession the FlowFederationSession to store
     * @param loAttributes SP initiated SLO attributes
     * @return the Id of the stored federation session
     */
    Saml2SpInitiatedSloId save(FlowFederationSession federationSession, Saml2SpInitiatedSloAttributes loAttributes);

    /**
     * Obtain a {@link com.taldezo.iam.saml2.domain.model.session.FlowFederationSession} from a {@link Saml2SpInitiatedSloId}. Stored federation sessions can only be read once.
     * @param sloId the stored federation session storage key.
     * @return the stored federation session and SP initiated SLO attributes or <code>empty</code>. The returned Optional.isEmpty() condition has different semantics:
     * <ul>
     *     <li>The session for given sloId was already read once. Reading stored federation sessions can only be obtained once.</li>
     *     <li>The specified sessionId was invalid.</li>
     * </ul>
     */
    Optional<Saml2SpInitiatedSloCacheEntry> readOnce(Saml2SpInitiatedSloId sloId);

}
