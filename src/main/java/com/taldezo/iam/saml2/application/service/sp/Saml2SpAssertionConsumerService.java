package com.taldezo.iam.saml2.application.service.sp;

import java.net.URI;

/**
 * Consumes the SAML 2.0 response that an IdP sends to the SP.
 */
public interface Saml2SpAssertionConsumerService {

    /**
     * @return the URI to redirect to
     */
    URI consumeAssertion();
}
