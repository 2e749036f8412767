/*
 * Configuration with no properties for the rule that builds the act claim from the authenticated
 * client ID, nesting any prior act claim from the subject token to record the delegation chain. It
 * has no fields, so every instance is equivalent and the builder yields an empty object; its type
 * alone selects the behaviour.
 */
package com.taldezo.iam.oauth2.application.configuration.tokenexchange.rules.jwt;

import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.license.PluginLicenseRestriction;

import lombok.Builder;
import lombok.NoArgsConstructor;

/**
 * Only the license module, display name and description are configured here, so there are no
 * properties for the user to set.
 */
@PluginLicenseRestriction(moduleAffiliation = "OAuthTokenExchange")
@Plugin(displayName = "Authenticated Client ID (OAuth 2.0 Token Exchange)",
    description = "<p>Sets the <tt>act</tt> claim to a claim set containing the authenticated client ID as <tt>sub</tt> claim and nests\n" +
                  "the original <tt>act</tt> claim from the subject token data into this claim set.</p>\n" +
                  "<p>Nesting the <tt>act</tt> claim within another expresses a chain of delegation.\n" +
                  "The outermost act claim represents the current actor while nested <tt>act</tt> claims represent prior actors.\n" +
                  "The least recent actor is the most deeply nested. The nested act claims serve as a history trail that connects\n" +
                  "the initial request and subject through the various delegation steps undertaken before reaching the current actor.</p>\n" +
                  "<p>If the subject token data has no <tt>act</tt> claim, the new claim only contains the <tt>sub</tt> claim.</p>\n" )

@Builder
@NoArgsConstructor
public final class OAuth2TokenExchangeAuthenticatedClientIdActorClaimConfig
    implements OAuth2TokenExchangeActorClaimConfig {
}
