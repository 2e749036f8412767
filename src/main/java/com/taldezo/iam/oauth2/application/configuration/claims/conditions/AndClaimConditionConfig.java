/*
 * Turns a configured list of nested claim condition configs into one AndClaimCondition. logic()
 * asks each nested config for its own condition, keeps list order, and passes the results to the
 * combined condition. Nested entries may themselves be And, Or or Not configs, so a whole
 * configured tree is built by one recursive call from the top.
 */
package com.taldezo.iam.oauth2.application.configuration.claims.conditions;

import com.taldezo.iam.oauth2.api.application.configuration.claims.ClaimConditionConfig;
import com.taldezo.iam.oauth2.api.domain.model.claims.conditions.ClaimCondition;
import com.taldezo.iam.oauth2.domain.model.claims.conditions.AndClaimCondition;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.license.PluginLicenseRestriction;
import com.taldezo.iam.plugin.api.annotation.property.PluginListProperty;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.NoArgsConstructor;

@Plugin(
    description = "This condition is fulfilled if all of its configured conditions are fulfilled.")
@PluginLicenseRestriction(moduleAffiliation = "OAuthServer")
@Builder
@NoArgsConstructor
@AllArgsConstructor
public final class AndClaimConditionConfig implements ClaimConditionConfig {

  /**
   * Declared with a minimum of two entries. If an instance is built without this list, logic()
   * throws a NullPointerException at the stream call.
   */
  @PluginListProperty(
      description =
          "This condition is fulfilled if every one of these conditions are fulfilled.",
      minElements = 2,
      optional = false)
  private List<ClaimConditionConfig> conditions;

  @Override
  public ClaimCondition logic() {
    // Stream.toList returns an unmodifiable list, so the built condition gets a fixed set of
    // children.
    return new AndClaimCondition(conditions.stream().map(ClaimConditionConfig::logic).toList());
  }
}
