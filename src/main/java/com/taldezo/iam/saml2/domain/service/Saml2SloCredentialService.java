package com.taldezo.iam.saml2.domain.service;

/**
 * Service to determine temporary credentials in a dual IdP & SP flow policy.
 */
public interface Saml2SloCredentialService {

    /**
     * Adds credentials to the current IAM flow session, which are necessary to
     * access services on the {@code AuthenticationTargetApp} bound to the IAM
     * flow policy.
     * <p><strong>NOTE:</strong> After executing this action, the Saml2 data stored in
     * the {@code FlowAuthenticationSession} may not be useable further on
     * without requalifying this bean.</p>
     */
    void addTemporaryLogoutCredential();

    /**
     * Sets and registers temporary credentials on the target app when it is based on
     * a IAM as SP role.
     * <p><strong>NOTE:</strong> After executing this action, the Saml2 data stored in
     * the {@code FlowAuthenticationSession} may not be useable further on
     * without requalifying this bean.</p>
     */
    void setTemporaryLogoutCredential();
}
