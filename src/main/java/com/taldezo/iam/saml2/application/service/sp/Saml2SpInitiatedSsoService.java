/*
 * Contract for creating the SP's AuthnRequest for the SSO ID taken from the init request.
 */
package com.taldezo.iam.saml2.application.service.sp;

import com.taldezo.iam.saml2.domain.model.sp.Saml2SpInitiatedSsoId;

/**
 * Sends an AuthnRequest from the SP to the IdP.
 */
public interface Saml2SpInitiatedSsoService {

    void createAuthnRequest(Saml2SpInitiatedSsoId ssoIdFromInitRequest);
}
