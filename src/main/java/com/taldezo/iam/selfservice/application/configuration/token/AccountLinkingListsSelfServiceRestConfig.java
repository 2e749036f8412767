package com.taldezo.iam.selfservice.application.configuration.token;

import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.license.PluginLicenseRestriction;

import lombok.NoArgsConstructor;

/**
 * Enables the protected self-service that lists the linked accounts of the authenticated user. There are no
 * properties; ProtectedListSelfServiceRestConfigModule provides it only when it is configured in
 * the protected self-services.
 */
@Plugin(displayName = "Account Linking Lists",
        description = "Protected self-service that lists the linked accounts of the authenticated user via REST.")
@PluginLicenseRestriction(moduleAffiliation = "OAuthAccountLinking")
@NoArgsConstructor
public final class AccountLinkingListsSelfServiceRestConfig {
}
