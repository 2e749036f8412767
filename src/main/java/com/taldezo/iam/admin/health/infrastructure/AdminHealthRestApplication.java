package com.taldezo.iam.admin.health.infrastructure;

import com.taldezo.iam.common.infrastructure.IamRestApplication;

/**
 * Entry point to admin health API application.
 */
public final class AdminHealthRestApplication extends IamRestApplication {
    /**
     * Parameterless constructor necessary to satisfy {@link jakarta.ws.rs.core.Application} SPI.
     */
    public AdminHealthRestApplication() {
        // The definition supplies the application name and the extension SPI whose implementations
        // configure this application.
        super(new AdminHealthRestApplicationDefinition());
    }
}
