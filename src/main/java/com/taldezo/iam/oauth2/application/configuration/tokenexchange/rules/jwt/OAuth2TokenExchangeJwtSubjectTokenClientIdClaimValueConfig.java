/*
 * Configuration with no settings that selects the subject token's client ID as the claim value. It
 * implements the client-ID claim interface rather than the single-value interface used by the
 * plain string configurations.
 */
package com.taldezo.iam.oauth2.application.configuration.tokenexchange.rules.jwt;

import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.license.PluginLicenseRestriction;

import lombok.Builder;
import lombok.NoArgsConstructor;

/**
 * With no fields, the Lombok builder and the no-argument constructor both produce the same empty
 * instance.
 */
@Plugin(description = "<p>Sets the claim value to that of the subject token's \"client_id\" data.</p>" +
        "<p>Only string values are considered. If the subject token's \"client_id\" data is a not a string value, " +
        "the token exchange request will lead to an invalid request error.</p>",
        displayName = "Client ID From Subject Token (OAuth 2.0 Token Exchange)")
@PluginLicenseRestriction(moduleAffiliation = "OAuthTokenExchange")
@Builder
@NoArgsConstructor
public final class OAuth2TokenExchangeJwtSubjectTokenClientIdClaimValueConfig
        implements OAuth2TokenExchangeJwtClientIdClaimValueConfig {
}
