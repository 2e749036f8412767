/*
 * Definition handed to AdminHealthRestApplication's constructor. It names the application
 * "admin-health" and selects AdminHealthExtension as the interface that MainAdminHealthExtension
 * implements to contribute the health components.
 */
package com.taldezo.iam.admin.health.infrastructure;

import com.taldezo.iam.common.api.infrastructure.ApplicationExtension;
import com.taldezo.iam.common.infrastructure.RestApplicationDefinition;

/**
 * Application generator for admin readiness check.
 */
public final class AdminHealthRestApplicationDefinition extends RestApplicationDefinition {
    @Override
    protected String applicationName() {
        return "admin-health";
    }

    @Override
    protected Class<? extends ApplicationExtension> applicationExtensionSpi() {
        return AdminHealthExtension.class;
    }
}
