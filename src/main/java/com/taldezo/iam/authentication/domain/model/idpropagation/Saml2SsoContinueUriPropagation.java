/*
 * Propagates the URI that continues SAML2 SSO. IdP-initiated flows need only the continuation id,
 * while SP-initiated flows also pass the request id and the IdP meta alias. Both methods return a
 * URI.
 */
package com.taldezo.iam.authentication.domain.model.idpropagation;

import com.taldezo.iam.saml2.domain.model.idp.Saml2IdpMetaAlias;
import com.taldezo.iam.saml2.domain.model.idp.Saml2IdpSsoContinuationId;
import com.taldezo.iam.saml2.domain.model.idp.Saml2RequestId;

import java.net.URI;

public interface Saml2SsoContinueUriPropagation {
    URI idpInitiatedPropagate(Saml2IdpSsoContinuationId continuationId);

    URI spInitiatedPropagate(Saml2IdpSsoContinuationId continuationId, Saml2RequestId requestId, Saml2IdpMetaAlias idpMetaAlias);
}
