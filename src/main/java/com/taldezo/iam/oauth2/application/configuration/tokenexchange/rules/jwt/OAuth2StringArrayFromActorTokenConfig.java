/*
 * Configures a claim whose value is a string array copied from a named claim of the actor token;
 * per its plugin description, a non-array value in that claim is ignored. It implements both the
 * array-valued claim config and the actor-token-extracting config, so one instance can serve both
 * roles.
 */
package com.taldezo.iam.oauth2.application.configuration.tokenexchange.rules.jwt;

import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.license.PluginLicenseRestriction;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;

@Plugin(displayName = "String-Array From Actor Token (OAuth 2.0 Token Exchange)", description =
    "<p>Sets the claim array to the configured claim value of the actor token.</p>\n"
    +
    "<p>Only string-array values are considered. If the configured data value of the actor token contains a non-array value, it will be ignored.</p>")
@PluginLicenseRestriction(moduleAffiliation = "OAuthTokenExchange")
@Getter
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class OAuth2StringArrayFromActorTokenConfig
    implements OAuth2TokenExchangeJwtArrayValueClaimValueConfig, OAuth2TokenExchangeActorTokenExtractingConfig {

  /**
   * Required: the name of the actor token claim to read, whose value is expected to be a string
   * array.
   */
  @StringProperty(
      description = "The actor token claim to use. The referenced value must be a string-array.",
      optional = false)
  private String actorTokenClaimName;
}
