/*
 * Contract for starting IdP-initiated single logout for a given logout ID, with a separate call
 * that checks and keeps the UI resume URI taken from a request parameter.
 */
package com.taldezo.iam.saml2.application.service.idp;

import com.taldezo.iam.saml2.domain.model.idp.logout.Saml2IdpInitiatedSloId;

import java.net.URI;
import java.util.Optional;

/**
 * Starts IdP-initiated SAML 2.0 single logout.
 */
public interface Saml2IdpInitiatedStartSloService {

    /**
     * @return the URI to redirect to, or empty when the SAML library has written the response
     */
    Optional<URI> startIdpInitiatedSlo(Saml2IdpInitiatedSloId sloId);

    void validateAndStoreUiLogoutResumeUri(String uiLogoutResumeUriParameter);
}
