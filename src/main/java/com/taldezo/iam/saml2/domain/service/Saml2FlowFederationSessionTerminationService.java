package com.taldezo.iam.saml2.domain.service;

/**
 * Service from the domain layer to terminate the SAML 2.0
 * CDI-bound federation session of the flow session.
 * <p>This means that the session is removed from the
 * {@link com.taldezo.iam.saml2.domain.model.session.FlowFederationSessionRepository}
 * and the flow session is changed to a logged-out state.</p>
 */
public interface Saml2FlowFederationSessionTerminationService {
    /**
     * Terminates the SAML 2.0 federation session bound to the
     * current CDI-bound IAM flow session.
     */
    void terminateSession();
}
