/*
 * Serializer for SAML Response values; mapToStore produces the text that mapFromStore later
 * parses, so the two directions must keep the same format.
 */
package com.taldezo.iam.saml2.infrastructure.state;

import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.sun.identity.saml2.common.SAML2Exception;
import com.sun.identity.saml2.protocol.Response;
import com.sun.identity.saml2.protocol.impl.ResponseImpl;

/**
 * Round-trips the response as SAML XML text. SAML2Exception is rethrown as FailureException.
 */
final class ResponseSerializer implements Serializer<Response> {

    @Override
    public String mapToStore(Response value) {
        try {
            return value.toXMLString(true, true);
        } catch (SAML2Exception e) {
            throw new FailureException(e);
        }
    }

    @Override
    public Response mapFromStore(String xmlString) {
        try {
            // The stored text must be the XML written by mapToStore, since ResponseImpl builds the
            // object from it.
            return new ResponseImpl(xmlString);
        } catch (SAML2Exception e) {
            throw new FailureException(e);
        }
    }
}
