package com.taldezo.iam.saml2.application.service.idp;

import java.net.URI;

/**
 * Starts SP-initiated SAML 2.0 single logout at the IdP.
 */
public interface Saml2SpInitiatedStartSloService {

    /**
     * @return the URI where the logout continues
     */
    URI startSpInitiatedSlo();
}
