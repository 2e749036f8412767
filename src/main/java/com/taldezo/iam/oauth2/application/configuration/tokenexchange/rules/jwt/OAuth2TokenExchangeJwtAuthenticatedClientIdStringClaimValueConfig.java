/*
 * Configuration with no fields that chooses the authenticated client ID as a claim value;
 * implementing the client ID interface makes it usable as a single-value claim value.
 */
package com.taldezo.iam.oauth2.application.configuration.tokenexchange.rules.jwt;

import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.license.PluginLicenseRestriction;

import lombok.Builder;
import lombok.NoArgsConstructor;

@PluginLicenseRestriction(moduleAffiliation = "OAuthTokenExchange")
@Plugin(displayName = "Client ID Of Authenticated Client (OAuth 2.0 Token Exchange)",
    description = "Sets the claim value to that of the authenticated client ID.")
@Builder
@NoArgsConstructor
public final class OAuth2TokenExchangeJwtAuthenticatedClientIdStringClaimValueConfig
    implements OAuth2TokenExchangeJwtClientIdClaimValueConfig {
}
