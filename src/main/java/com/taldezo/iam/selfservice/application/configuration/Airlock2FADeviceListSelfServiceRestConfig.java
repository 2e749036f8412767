package com.taldezo.iam.selfservice.application.configuration;

import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.license.PluginLicenseRestriction;

import lombok.NoArgsConstructor;

/**
 * Enables the protected self-service that lists the Airlock 2FA devices of the authenticated user. There are no
 * properties; ProtectedListSelfServiceRestConfigModule provides it only when it is configured in
 * the protected self-services.
 */
@Plugin(displayName = "Airlock 2FA Device List",
        description = "Protected self-service that lists the Airlock 2FA devices of the authenticated user via REST.")
@PluginLicenseRestriction(moduleAffiliation = "Airlock2FA")
@NoArgsConstructor
public final class Airlock2FADeviceListSelfServiceRestConfig {
}
