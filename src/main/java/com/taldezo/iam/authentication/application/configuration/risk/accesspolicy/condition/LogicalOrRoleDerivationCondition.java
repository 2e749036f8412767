/*
 * Evaluates to true as soon as the user holds any one listed role or any one listed Risk Tag.
 * Roles are checked before Risk Tags, and each role may come from the granted set or from the set
 * derived by other rules. Risk Tags are matched by name. Either list may be omitted as long as the
 * other is configured.
 */
package com.taldezo.iam.authentication.application.configuration.risk.accesspolicy.condition;

import com.taldezo.iam.authentication.application.configuration.risk.RiskTagPlugin;
import com.taldezo.iam.authentication.domain.model.risk.RiskTagImpl;
import com.taldezo.iam.authentication.domain.model.risk.RiskTags;
import com.taldezo.iam.authentication.domain.model.risk.accesspolicy.condition.BinaryRoleDerivationCondition;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.PluginListProperty;
import com.taldezo.iam.plugin.api.annotation.property.StringListProperty;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.NoArgsConstructor;
import lombok.val;

import java.util.List;
import java.util.Set;

@Plugin(displayName = "Logical OR Role Derivation", description = "Condition that evaluates to 'true' if the user has at least one of the specified roles or Risk Tags.")
@AllArgsConstructor
@NoArgsConstructor
@Builder
public class LogicalOrRoleDerivationCondition implements BinaryRoleDerivationCondition {

  /**
   * These names must equal the field names below, because each mandatoryUnless refers to the other
   * list so that at least one list has to be configured.
   */
  private static final String REQUIRED_ROLES = "requiredRoles";
  private static final String REQUIRED_RISK_TAGS = "requiredRiskTags";

  @StringListProperty(
      description = "List of roles one of which the user must have.",
      exampleElements = { "basic", "weak", "strong" },
      optional = true,
      mandatoryUnless = REQUIRED_RISK_TAGS
  )
  private List<String> requiredRoles;

  @PluginListProperty(
      description = "List of Risk Tags one of which the user must have.",
      optional = true,
      mandatoryUnless = REQUIRED_ROLES
  )
  private List<RiskTagPlugin> requiredRiskTags;

  @Override
  public boolean evaluate(Set<String> grantedRoles, Set<String> derivedRoles, RiskTags riskTags) {
    // Stops at the first match. For example, required [weak, strong] with granted {basic} and
    // derived {strong} returns true on "strong".
    for (val requiredRole : requiredRoles) {
      if (grantedRoles.contains(requiredRole) || derivedRoles.contains(requiredRole)) {
        return true;
      }
    }
    // Reached only when no role matched. Each plugin becomes a RiskTagImpl by its name before the
    // lookup.
    for (val riskTag : requiredRiskTags) {
      if (riskTags.containsRiskTag(RiskTagImpl.of(riskTag.getName()))) {
        return true;
      }
    }
    // Also the result when both lists are empty, so an empty OR is false, the opposite of the AND
    // condition.
    return false;
  }

}
