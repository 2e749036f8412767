package com.taldezo.iam.saml2.infrastructure.idp.logout;

import com.taldezo.iam.saml2.domain.model.idp.logout.Saml2IdpInitiatedSloId;
import com.taldezo.iam.saml2.domain.model.session.FlowFederationSession;

import java.util.Optional;

/**
 * Single-use store that holds a federation session during IdP-initiated single logout. Each entry
 * is keyed by a freshly generated Saml2IdpInitiatedSloId.
 */
public interface Saml2IdpInitiatedSloFederationSessionCache {

    /** DataMap instance ID for storing the {@link Saml2IdpInitiatedSloId}. **/
    String IDP_INIT_SLO_DATA_MAP_ID = "Saml2IdpInitiatedSloId";

    /**
     * Stores a {@link com.taldezo.iam.saml2.domain.model.session.FlowFederationSession} in a storage. The FlowFederationSession is associated with a newly generated
     * {@link Saml2IdpInitiatedSloId}.
     * @param federationSession the FlowFederationSession to store
     * @return the Id of the stored federation session
     */
    Saml2IdpInitiatedSloId save(FlowFederationSession federationSession);

    /**
     * Obtain a {@link com.taldezo.iam.saml2.domain.model.session.FlowFederationSession} from a {@link Saml2IdpInitiatedSloId}. Stored federation sessions can only be read once.
     * @param sloId the flow federation session storage key.
     * @return the stored federation session or <code>empty</code>. The returned Optional.isEmpty() condition has different semantics:
     * <ul>
     *     <li>The session for given sloId was already read once. Reading stored federation sessions can only be obtained once.</li>
     *     <li>The specified sessionId was invalid.</li>
     * </ul>
     */
    Optional<FlowFederationSession> readOnce(Saml2IdpInitiatedSloId sloId);
}
