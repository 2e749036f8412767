/*
 * Converts a SAML AuthnContext to its XML text and parses that text back into an AuthnContextImpl,
 * wrapping any SAML2Exception in FailureException.
 */
package com.taldezo.iam.saml2.infrastructure.state;

import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.sun.identity.saml2.assertion.AuthnContext;
import com.sun.identity.saml2.assertion.impl.AuthnContextImpl;
import com.sun.identity.saml2.common.SAML2Exception;

final class AuthnContextSerializer implements Serializer<AuthnContext> {
    @Override
    public String mapToStore(AuthnContext value) {
        try {
            // Both flags are true in every XML serializer here; changing them alters the stored
            // text that mapFromStore must later parse.
            return value.toXMLString(true, true);
        } catch (final SAML2Exception e) {
            throw new FailureException(e);
        }
    }

    @Override
    public AuthnContext mapFromStore(String xmlString) {
        try {
            return new AuthnContextImpl(xmlString);
        } catch (final SAML2Exception e) {
            throw new FailureException(e);
        }
    }
}
