/*
 * Supplies the two values the RestApplicationDefinition superclass asks for: the application name
 * "authentication" and AuthenticationExtension as the extension interface type.
 */
package com.taldezo.iam.authentication.infrastructure;

import com.taldezo.iam.authentication.api.infrastructure.AuthenticationExtension;
import com.taldezo.iam.common.api.infrastructure.ApplicationExtension;
import com.taldezo.iam.common.infrastructure.RestApplicationDefinition;

@SuppressWarnings("ClassIndependentOfModule")
public final class AuthenticationRestApplicationDefinition extends RestApplicationDefinition {

    @Override
    protected String applicationName() {
        return "authentication";
    }

    @Override
    protected Class<? extends ApplicationExtension> applicationExtensionSpi() {
        // AuthenticationExtension is the interface that MainAuthenticationExtension implements.
        return AuthenticationExtension.class;
    }
}
