package com.taldezo.iam.admin.infrastructure.auth;

import com.taldezo.iam.common.infrastructure.IamRestApplication;

/**
 * Entry point to Adminapp REST API.
 */
public final class AuthenticationAdminRestApplication extends IamRestApplication {

    /**
     * Parameterless constructor necessary to satisfy {@link jakarta.ws.rs.core.Application} SPI.
     */
    public AuthenticationAdminRestApplication() {
        // Name and extension SPI come from the definition; this class adds nothing else.
        super(new AdminAuthenticationRestApplicationDefinition());
    }
}
