package com.taldezo.iam.selfservice.application.configuration.oauth2;

import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.license.PluginLicenseRestriction;

import lombok.NoArgsConstructor;

/**
 * Enables the protected self-service that lists the OAuth 2.0 sessions of the authenticated user. There are no
 * properties; ProtectedListSelfServiceRestConfigModule provides it only when it is configured in
 * the protected self-services.
 */
@Plugin(displayName = "OAuth 2.0 Session List",
        description = "Protected self-service that lists the OAuth 2.0 sessions of the authenticated user via REST.")
@PluginLicenseRestriction(moduleAffiliation = "OAuthServer")
@NoArgsConstructor
public final class OAuth2SessionListSelfServiceRestConfig {
}
