package com.taldezo.iam.selfservice.application.configuration.token;

import com.taldezo.iam.plugin.api.annotation.config.Plugin;

import lombok.NoArgsConstructor;

/**
 * Enables the protected self-service that lists the mTAN numbers of the authenticated user. There are no
 * properties; ProtectedListSelfServiceRestConfigModule provides it only when it is configured in
 * the protected self-services.
 */
@Plugin(displayName = "mTAN Number List",
        description = "Protected self-service that lists the mTAN numbers of the authenticated user via REST.")
@NoArgsConstructor
public final class MtanNumberListSelfServiceRestConfig {
}
