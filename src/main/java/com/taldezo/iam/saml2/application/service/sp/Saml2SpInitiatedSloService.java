/*
 * Contract for the SP side of SP-initiated single logout. The UI resume URI is validated first,
 * either from a request parameter or from storage, and the validated URI is then passed both to
 * starting the logout and to processing the IdP's LogoutResponse.
 */
package com.taldezo.iam.saml2.application.service.sp;

import com.taldezo.iam.saml2.domain.model.sp.logout.Saml2SpInitiatedSloId;

import java.net.URI;
import java.util.Optional;

/**
 * SP-initiated SAML 2.0 single logout.
 */
public interface Saml2SpInitiatedSloService {

    URI validateAndStoreUiLogoutResumeUri(String uiLogoutResumeUriParameter);

    URI retrieveAndValidateUiLogoutResumeUri();

    /**
     * @return the URI to redirect to, or empty when the SAML library has written the response
     */
    Optional<URI> startSpInitiatedSlo(Saml2SpInitiatedSloId saml2SpInitiatedSloId, URI validatedUiLogoutResumeUri);

    void processSpInitiatedLogoutResponse(URI validatedUiLogoutResumeUri);
}
