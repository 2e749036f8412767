package com.taldezo.iam.saml2.domain.model.session;

import lombok.Value;

/**
 * The constructor is private; create instances with federationSessionCookieValue.
 */
@Value(staticConstructor = "federationSessionCookieValue")
public class FlowFederationSessionCookieValue {

    /**
     * Cookie value holding the encoded federation session.
     */
    String value;

}
