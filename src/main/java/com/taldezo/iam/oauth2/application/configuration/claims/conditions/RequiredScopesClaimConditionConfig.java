/*
 * Builds a RequiredScopesClaimCondition from a configured list of scope strings. logic() hands the
 * raw strings to OAuth2Scope.convertToScopes and wraps what comes back. Apart from the declared
 * validation pattern and the minimum of one element, this class does no parsing of its own.
 */
package com.taldezo.iam.oauth2.application.configuration.claims.conditions;

import com.taldezo.iam.oauth2.api.application.configuration.claims.ClaimConditionConfig;
import com.taldezo.iam.oauth2.api.domain.model.OAuth2Scope;
import com.taldezo.iam.oauth2.api.domain.model.claims.conditions.ClaimCondition;
import com.taldezo.iam.oauth2.domain.model.claims.conditions.RequiredScopesClaimCondition;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.license.PluginLicenseRestriction;
import com.taldezo.iam.plugin.api.annotation.property.StringListProperty;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.NoArgsConstructor;

@Plugin(
    description = "This condition is fulfilled if all of the configured scopes are present.")
@PluginLicenseRestriction(moduleAffiliation = "OAuthServer")
@Builder
@NoArgsConstructor
@AllArgsConstructor
public final class RequiredScopesClaimConditionConfig implements ClaimConditionConfig {

  // Scope tokens: printable ASCII without space, double quote and backslash.
  @StringListProperty(
      description =
          "This condition is fulfilled if every one of the following scopes is present.",
      validationRegex = "[\\x21\\x23-\\x5B\\x5D-\\x7E]+",
      minElements = 1,
      optional = false)
  private List<String> scopes;

  @Override
  public ClaimCondition logic() {
    // Each call converts the current list anew and returns a new condition object. A null list is
    // passed straight to convertToScopes.
    return new RequiredScopesClaimCondition(OAuth2Scope.convertToScopes(scopes));
  }
}
