package com.taldezo.iam.selfservice.application.configuration.token;

import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.license.PluginLicenseRestriction;

import lombok.NoArgsConstructor;

/**
 * Enables the protected self-service that lists the Cronto devices of the authenticated user. There are no
 * properties; ProtectedListSelfServiceRestConfigModule provides it only when it is configured in
 * the protected self-services.
 */
@Plugin(displayName = "Cronto Device List",
        description = "Protected self-service that lists the Cronto devices of the authenticated user via REST.")
@PluginLicenseRestriction(moduleAffiliation = "Cronto")
@NoArgsConstructor
public final class CrontoDeviceListSelfServiceRestConfig {
}
