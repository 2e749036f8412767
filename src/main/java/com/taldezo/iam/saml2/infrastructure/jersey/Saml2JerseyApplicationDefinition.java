/*
 * Names the application "saml2" and gives Saml2Extension as the extension interface.
 * Saml2JerseyApplication hands an instance of this class to its base class, and MainSaml2Extension
 * implements that interface.
 */
package com.taldezo.iam.saml2.infrastructure.jersey;

import com.taldezo.iam.common.api.infrastructure.ApplicationExtension;
import com.taldezo.iam.common.infrastructure.RestApplicationDefinition;
import com.taldezo.iam.login.api.infrastructure.Saml2Extension;

/**
 * Defines the RestApplication identification
 */
public final class Saml2JerseyApplicationDefinition extends RestApplicationDefinition {
    public Saml2JerseyApplicationDefinition() {
    }

    protected String applicationName() {
        return "saml2";
    }

    protected Class<? extends ApplicationExtension> applicationExtensionSpi() {
        return Saml2Extension.class;
    }
}
