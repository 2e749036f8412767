package com.taldezo.iam.saml2.application.service.idp;

import java.net.URI;
import java.util.Optional;

/**
 * Processes the LogoutRequest or LogoutResponse that a SP sends to the IdP.
 */
public interface Saml2SloService {

    /**
     * @return the URI to redirect to, or empty when the SAML library has written the response
     */
    Optional<URI> processSlo();
}
