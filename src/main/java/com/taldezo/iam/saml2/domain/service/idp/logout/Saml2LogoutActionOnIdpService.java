package com.taldezo.iam.saml2.domain.service.idp.logout;

import com.taldezo.iam.saml2.domain.model.session.FlowFederationSession;

/**
 * Perform SAML 2.0 IdP Single Logout outside the identity and access management
 * for the authenticated user.
 */
public interface Saml2LogoutActionOnIdpService {
    /**
     * Prepares & sends LogoutRequests / LogoutResponses and prepares SAML 2.0 flow
     * action results.
     * @param federationSession terminated object containing SAML 2.0 specific data
     *                          regarding the LogoutRequest
     */
    void performSloAction(FlowFederationSession federationSession);
}
