/*
 * Contract for continuing SSO at the IdP once the user has logged in. IdP-initiated continuation
 * needs only the continuation ID, while SP-initiated continuation also takes the request ID and
 * the IdP meta alias.
 */
package com.taldezo.iam.saml2.application.service.idp;

import com.taldezo.iam.saml2.domain.model.idp.Saml2IdpMetaAlias;
import com.taldezo.iam.saml2.domain.model.idp.Saml2IdpSsoContinuationId;
import com.taldezo.iam.saml2.domain.model.idp.Saml2RequestId;

/**
 * Continues SAML 2.0 SSO at the IdP after the user has logged in.
 */
public interface Saml2SsoContinuationService {

    void idpInitiatedSsoFederate(Saml2IdpSsoContinuationId ssoContinuationId);

    void spInitiatedSsoFederate(Saml2IdpSsoContinuationId ssoContinuationId, Saml2RequestId requestId,
                                Saml2IdpMetaAlias idpMetaAlias);
}
