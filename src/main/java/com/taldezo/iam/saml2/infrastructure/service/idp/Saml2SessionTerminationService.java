package com.taldezo.iam.saml2.infrastructure.service.idp;

/**
 * This service is responsible for terminating sessions triggered by this SAML2 identity provider.
 */
public interface Saml2SessionTerminationService {

    /**
     * Terminates the current airlock session and target app session.
     * <p>
     * The target app session (IamSession) will be terminated at the end of the REST-request.
     */
    void terminateSessionsUsingClear();
}
