/*
 * Configuration for a token-exchange claim rule that fills a claim with a string taken from a
 * named claim of the actor token. Lombok supplies the getters, a builder and both constructors.
 * The two interfaces let it stand wherever a single-value claim value config or an
 * actor-token-extracting config is expected.
 */
package com.taldezo.iam.oauth2.application.configuration.tokenexchange.rules.jwt;

import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.license.PluginLicenseRestriction;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;

@PluginLicenseRestriction(moduleAffiliation = "OAuthTokenExchange")
@Plugin(displayName = "String From Actor Token (OAuth 2.0 Token Exchange)",
    description = "<p>Sets the claim to the configured data value of the actor token.</p>\n" +
                  "<p>Only string values are considered. If the configured data value of the actor token contains " +
                  "a non-string value, it will be ignored.</p>")
@Getter
@Builder
@AllArgsConstructor
@NoArgsConstructor
public final class OAuth2StringFromActorTokenConfig
    implements OAuth2TokenExchangeJwtSingleValueClaimValueConfig,
               OAuth2TokenExchangeActorTokenExtractingConfig {

  /**
   * Required name of the actor token claim to read. Only the name is held here, with no check on
   * the type of the value it refers to.
   */
  @StringProperty(displayName = "Actor Token Claim Name",
                  description = "The actor token claim to use. The referenced value must be a string.",
                  exampleValues = {"sub", "iss", "claim1"},
                  optional = false)
  private String actorTokenDataName;

}
