package com.taldezo.iam.saml2.infrastructure.jersey;

import com.taldezo.iam.common.infrastructure.IamRestApplication;

/**
 * Jersey application of the SAML2 REST endpoints, backed by the SAML2 application definition.
 */
public final class Saml2JerseyApplication extends IamRestApplication {
    /**
     * Ties this Jersey application to the SAML2 definition, which supplies its name and extension
     * type.
     */
    public Saml2JerseyApplication() {
        super(new Saml2JerseyApplicationDefinition());
    }
}
