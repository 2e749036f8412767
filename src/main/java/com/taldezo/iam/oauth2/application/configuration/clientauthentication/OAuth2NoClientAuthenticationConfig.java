package com.taldezo.iam.oauth2.application.configuration.clientauthentication;

import com.taldezo.iam.oauth2.api.application.configuration.clientauthentication.OAuth2ClientAuthenticationConfig;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.license.PluginLicenseRestriction;

import lombok.Builder;
import lombok.NoArgsConstructor;

/**
 * No client authentication: every request passes, and the client is identified by its client ID
 * alone.
 */
@Plugin(
    displayName = "OAuth 2.0 No Client Authentication",
    description = "Requests are not authenticated. The client is identified by the client ID parameter alone (public clients)."
)
@NoArgsConstructor
@PluginLicenseRestriction(moduleAffiliation = "OAuthServer")
@Builder
public final class OAuth2NoClientAuthenticationConfig implements OAuth2ClientAuthenticationConfig {

    // No properties.

}
