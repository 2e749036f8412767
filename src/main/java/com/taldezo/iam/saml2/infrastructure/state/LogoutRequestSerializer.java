/*
 * Round-trips a SAML LogoutRequest through its XML string, rebuilding it with LogoutRequestImpl
 * and turning any SAML2Exception into FailureException.
 */
package com.taldezo.iam.saml2.infrastructure.state;

import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.sun.identity.saml2.common.SAML2Exception;
import com.sun.identity.saml2.protocol.LogoutRequest;
import com.sun.identity.saml2.protocol.impl.LogoutRequestImpl;

final class LogoutRequestSerializer implements Serializer<LogoutRequest> {

    @Override
    public String mapToStore(LogoutRequest value) {
        try {
            return value.toXMLString(true, true);
        } catch (SAML2Exception e) {
            throw new FailureException(e);
        }
    }

    @Override
    public LogoutRequest mapFromStore(String xmlString) {
        try {
            // Stored text must be the XML that mapToStore produced; malformed text surfaces as
            // FailureException carrying the SAML2Exception.
            return new LogoutRequestImpl(xmlString);
        } catch (SAML2Exception e) {
            throw new FailureException(e);
        }
    }
}
