/*
 * Holds the list of rules for the token exchange grant at the token endpoint. The class only
 * carries configuration, exposed through Lombok-generated getters, a builder and both
 * constructors.
 */
package com.taldezo.iam.oauth2.application.configuration.tokenexchange;

import com.taldezo.iam.oauth2.application.configuration.tokenexchange.rules.OAuth2TokenExchangeRuleConfig;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.license.PluginLicenseRestriction;
import com.taldezo.iam.plugin.api.annotation.property.PluginListProperty;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;

import java.util.List;

@Plugin(
  displayName = "OAuth 2.0 Token Exchange",
  description = "<p>Configuration of the token endpoint for token exchange (see " +
                "<a href=\"https://datatracker.ietf.org/doc/html/rfc8693\" target=\"_blank\">RFC8693</a>).</p>" +
                "<p>The token endpoint supports the grant type \"urn:ietf:params:oauth:grant-type:token-exchange\" " +
                "and exchanges tokens according to the configuration.</p>"
)
@Getter
@Builder
@AllArgsConstructor
@NoArgsConstructor
@PluginLicenseRestriction(moduleAffiliation = "OAuthTokenExchange")
public final class OAuth2TokenExchangeGrantConfig {

  /**
   * Required, with minElements set to one, so an empty rule list is not an accepted setting.
   * Entries are kept as a List, so their configured order is preserved for whatever reads them.
   */
  @PluginListProperty(description = "List of token exchange rules that define the issued token.",
                      optional = false, minElements = 1)
  private List<OAuth2TokenExchangeRuleConfig> tokenExchangeRules;
}
