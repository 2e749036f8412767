/*
 * Round-trips a SAML AuthnRequest through its XML string, parsing stored text with
 * AuthnRequestImpl and rethrowing SAML2Exception inside FailureException.
 */
package com.taldezo.iam.saml2.infrastructure.state;

import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.sun.identity.saml2.common.SAML2Exception;
import com.sun.identity.saml2.protocol.AuthnRequest;
import com.sun.identity.saml2.protocol.impl.AuthnRequestImpl;

final class AuthnRequestSerializer implements Serializer<AuthnRequest> {

    @Override
    public String mapToStore(AuthnRequest value) {
        try {
            // Uses the same two true flags as the other XML serializers in this package, so stored
            // requests share one format.
            return value.toXMLString(true, true);
        } catch (SAML2Exception e) {
            throw new FailureException(e);
        }
    }

    @Override
    public AuthnRequest mapFromStore(String xmlString) {
        try {
            return new AuthnRequestImpl(xmlString);
        } catch (SAML2Exception e) {
            throw new FailureException(e);
        }
    }
}
