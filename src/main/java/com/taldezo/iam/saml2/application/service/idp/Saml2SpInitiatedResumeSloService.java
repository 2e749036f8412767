/*
 * Contract for resuming an SP-initiated single logout at the IdP, identified by its typed logout
 * ID.
 */
package com.taldezo.iam.saml2.application.service.idp;

import com.taldezo.iam.saml2.domain.model.idp.logout.Saml2SpInitiatedSloId;

/**
 * Resumes a SP-initiated SAML 2.0 single logout at the IdP.
 */
public interface Saml2SpInitiatedResumeSloService {

    void resume(Saml2SpInitiatedSloId sloId);
}
