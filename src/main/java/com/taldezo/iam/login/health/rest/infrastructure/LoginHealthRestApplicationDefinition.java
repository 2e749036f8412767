/*
 * Gives the shared REST application base the login health application's name and extension
 * interface.
 */
package com.taldezo.iam.login.health.rest.infrastructure;

import com.taldezo.iam.common.api.infrastructure.ApplicationExtension;
import com.taldezo.iam.common.infrastructure.RestApplicationDefinition;

/**
 * Metadata for the Login Health Rest application.
 */
public final class LoginHealthRestApplicationDefinition extends RestApplicationDefinition {

    @Override
    protected String applicationName() {
        return "login-health";
    }

    /**
     * Returns the SPI interface for this application; MainLoginHealthExtension implements it.
     */
    @Override
    protected Class<? extends ApplicationExtension> applicationExtensionSpi() {
        return LoginHealthExtension.class;
    }
}
