/*
 * Contract for parking a federation session during SP-initiated logout under a new logout ID and
 * taking it back once.
 */
package com.taldezo.iam.saml2.infrastructure.sp.logout;

import com.taldezo.iam.saml2.domain.model.session.FlowFederationSession;
import com.taldezo.iam.saml2.domain.model.sp.logout.Saml2SpInitiatedSloId;

import java.util.Optional;

public interface Saml2SpInitiatedSloFederationSessionCache {

    String SP_INIT_SLO_DATA_MAP_ID = "Saml2SpInitiatedSloId";

    Saml2SpInitiatedSloId save(FlowFederationSession session);

    Optional<FlowFederationSession> readOnce(Saml2SpInitiatedSloId sloId);

}
