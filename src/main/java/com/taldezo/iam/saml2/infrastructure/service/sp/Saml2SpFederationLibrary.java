/*
 * Declares the SAML service-provider operations that this module asks of the federation library.
 * They cover reading an assertion from a SAML response, generating a request ID and sending an
 * AuthnRequest with it, and handling logout in both directions. For IdP-initiated logout, the
 * container returned by validateIdpInitiatedSloRequest is the input to continueIdpInitiatedSlo.
 */
package com.taldezo.iam.saml2.infrastructure.service.sp;

import com.taldezo.iam.saml2.domain.model.Saml2Binding;
import com.taldezo.iam.saml2.domain.model.idp.Saml2IdpEntityId;
import com.taldezo.iam.saml2.domain.model.sp.Saml2AuthnRequestId;
import com.taldezo.iam.saml2.domain.model.sp.Saml2SpEntityId;
import com.taldezo.iam.saml2.domain.model.sp.Saml2SpMetaAlias;
import com.taldezo.iam.saml2.infrastructure.sp.AssertionData;
import com.taldezo.iam.openfedlib.saml2.profile.LogoutRequestDataContainer;

import java.net.URI;
import java.util.Optional;

public interface Saml2SpFederationLibrary {

    AssertionData processAssertionFromSamlResponse();

    Saml2AuthnRequestId generateNewSpInitiatedSsoRequestId();

    void initiateAuthnRequest(Saml2SpEntityId spEntityId, Saml2IdpEntityId idpEntityId, String realmName, Saml2AuthnRequestId requestId,
            Saml2Binding binding);

    LogoutRequestDataContainer validateIdpInitiatedSloRequest();

    void continueIdpInitiatedSlo(LogoutRequestDataContainer logoutRequest);

    boolean initiateLogoutRequest(Saml2SpMetaAlias spMetaAlias, Saml2IdpEntityId idpEntityId, URI logoutUri);

    Optional<URI> relayStateUriFromLogoutResponse();

    void processSpInitiatedLogoutResponse(URI logoutResponseUri);
}
