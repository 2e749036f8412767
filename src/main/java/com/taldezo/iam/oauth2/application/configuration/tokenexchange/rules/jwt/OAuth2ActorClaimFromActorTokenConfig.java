/*
 * Selects the plugin that builds the "act" claim from the actor token's sub and iss and nests the
 * subject token's earlier act claim inside it. The class has no instance fields, so its builder
 * and no-args constructor set nothing. Its type alone picks the behaviour, and it implements two
 * interfaces so one instance can serve both as an actor-token-extracting config and as an
 * actor-claim config.
 */
package com.taldezo.iam.oauth2.application.configuration.tokenexchange.rules.jwt;

import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.license.PluginLicenseRestriction;

import lombok.Builder;
import lombok.NoArgsConstructor;

/**
 * Configuration for Actor Claim From Actor Token.
 */
@Plugin(displayName = OAuth2ActorClaimFromActorTokenConfig.DISPLAY_NAME, description =
    "<p>Sets the <tt>act</tt> claim to a claim set containing <tt>sub</tt> and <tt>iss</tt> claim from the (required) actor token and nests\n"
    +
    "the original <tt>act</tt> claim from the subject token data into this claim set.</p>\n" +
    "<p>Nesting the <tt>act</tt> claim within another expresses a chain of delegation.\n" +
    "The outermost act claim represents the current actor while nested <tt>act</tt> claims represent prior actors.\n" +
    "The least recent actor is the most deeply nested. The nested act claims serve as a history trail that connects\n" +
    "the initial request and subject through the various delegation steps undertaken before reaching the current actor.</p>\n")
@PluginLicenseRestriction(moduleAffiliation = "OAuthTokenExchange")
@NoArgsConstructor
@Builder
public final class OAuth2ActorClaimFromActorTokenConfig
    implements OAuth2TokenExchangeActorTokenExtractingConfig, OAuth2TokenExchangeActorClaimConfig {

  static final String DISPLAY_NAME = "Actor Claim from Actor Token (OAuth 2.0 Token Exchange)";
}
