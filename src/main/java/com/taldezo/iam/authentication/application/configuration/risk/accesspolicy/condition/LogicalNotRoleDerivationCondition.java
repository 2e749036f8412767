/*
 * Inverts the result of one wrapped condition, passing the same granted roles, derived roles and
 * Risk Tags straight through to it. The wrapped field is declared as
 * BinaryRoleDerivationCondition, so it takes implementations such as the AND and OR conditions,
 * while this class itself implements the broader RoleDerivationCondition.
 */
package com.taldezo.iam.authentication.application.configuration.risk.accesspolicy.condition;

import com.taldezo.iam.authentication.domain.model.risk.RiskTags;
import com.taldezo.iam.authentication.domain.model.risk.accesspolicy.condition.BinaryRoleDerivationCondition;
import com.taldezo.iam.authentication.domain.model.risk.accesspolicy.condition.RoleDerivationCondition;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.NoArgsConstructor;

import java.util.Set;

@Plugin(displayName = "Logical NOT Role Derivation", description = "Condition that evaluates to 'true' if the enclosed condition evaluates to false.")
@AllArgsConstructor
@NoArgsConstructor
@Builder
public class LogicalNotRoleDerivationCondition implements RoleDerivationCondition {

  @PluginProperty(description = "The one and only condition that should be negated.", optional = false)
  private BinaryRoleDerivationCondition condition;

  @Override
  public boolean evaluate(Set<String> grantedRoles, Set<String> derivedRoles, RiskTags riskTags) {
    // For example, a wrapped AND that needs role "strong" returns false when the user lacks it, so
    // this condition returns true.
    return !condition.evaluate(grantedRoles, derivedRoles, riskTags);
  }

}
