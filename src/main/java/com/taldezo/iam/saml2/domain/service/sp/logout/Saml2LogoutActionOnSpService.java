package com.taldezo.iam.saml2.domain.service.sp.logout;

import com.taldezo.iam.saml2.domain.model.session.FlowFederationSession;

/**
 * Initializes Service Provider specific Single Logout communication towards
 * IdP considering various SP sessions and configurations.
 */
public interface Saml2LogoutActionOnSpService {
    /**
     * Extracts LogoutRequest data from federation session and creates the
     * first outgoing SP initiated LogoutRequest.
     *
     * @param federationSession current FlowFederationSession
     */
    void performSloAction(FlowFederationSession federationSession);
}
