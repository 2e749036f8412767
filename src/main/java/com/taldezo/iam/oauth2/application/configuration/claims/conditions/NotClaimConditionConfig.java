/*
 * Wraps a single configured claim condition in a NotClaimCondition. logic() first builds the
 * nested condition from its own config and then hands it to the wrapper, so any condition config
 * can be negated, including And and Or trees.
 */
package com.taldezo.iam.oauth2.application.configuration.claims.conditions;

import com.taldezo.iam.oauth2.api.application.configuration.claims.ClaimConditionConfig;
import com.taldezo.iam.oauth2.api.domain.model.claims.conditions.ClaimCondition;
import com.taldezo.iam.oauth2.domain.model.claims.conditions.NotClaimCondition;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.license.PluginLicenseRestriction;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.NoArgsConstructor;

@Plugin(
    description = "This condition is fulfilled if its configured condition is not fulfilled.")
@PluginLicenseRestriction(moduleAffiliation = "OAuthServer")
@Builder
@NoArgsConstructor
@AllArgsConstructor
public final class NotClaimConditionConfig implements ClaimConditionConfig {

  /**
   * A single required nested config. logic() dereferences it directly, so an instance built
   * without it throws a NullPointerException.
   */
  @PluginProperty(
      description = "This condition is fulfilled if the following condition is not fulfilled.",
      optional = false)
  private ClaimConditionConfig condition;

  @Override
  public ClaimCondition logic() {
    return new NotClaimCondition(condition.logic());
  }
}
