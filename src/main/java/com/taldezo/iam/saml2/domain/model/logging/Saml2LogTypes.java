/*
 * Defines the SAML2 log types as constants, each built by one shared factory; the class cannot be
 * instantiated.
 */
package com.taldezo.iam.saml2.domain.model.logging;

import com.taldezo.iam.elog.api.ELogType;
import com.taldezo.iam.elog.api.ELogTypeFactory;

public final class Saml2LogTypes {
    private static final ELogTypeFactory SAML2_FACTORY = new ELogTypeFactory("SAML2", 4);

    public static final ELogType FEDERATION_LIBRARY_MESSAGE = SAML2_FACTORY.create(1, "Message from federation library.");

    private Saml2LogTypes() {
        // no instances needed
    }
}
