/*
 * Definition passed by AuthenticationAdminRestApplication to its base class. It names the
 * application "admin-authentication" and selects AdminAuthenticationExtension as the interface
 * whose implementations, such as MainAdminAuthenticationExtension, contribute its components.
 */
package com.taldezo.iam.admin.infrastructure.auth;

import com.taldezo.iam.admin.api.infrastructure.AdminAuthenticationExtension;
import com.taldezo.iam.common.api.infrastructure.ApplicationExtension;
import com.taldezo.iam.common.infrastructure.RestApplicationDefinition;

/**
 * Defines REST application with Adminapp authentication modules.
 */
public final class AdminAuthenticationRestApplicationDefinition extends RestApplicationDefinition {

    @Override
    protected String applicationName() {
        return "admin-authentication";
    }

    @Override
    protected Class<? extends ApplicationExtension> applicationExtensionSpi() {
        return AdminAuthenticationExtension.class;
    }
}
