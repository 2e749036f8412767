/*
 * Evaluates to true only when the user holds every listed role and every listed Risk Tag. Roles
 * are looked up in two sets, the granted roles and roles already derived by other rules. Risk Tags
 * are matched by name against the current RiskTags. Either list may be omitted as long as the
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

@Plugin(displayName = "Logical AND Role Derivation", description = "Condition that evaluates to 'true' only if the user has all specified roles and Risk Tags.")
@AllArgsConstructor
@NoArgsConstructor
@Builder
public class LogicalAndRoleDerivationCondition implements BinaryRoleDerivationCondition {

  /**
   * These names must match the field names below, because each list's mandatoryUnless points at
   * the other list and makes it required only when that other list is absent.
   */
  private static final String REQUIRED_ROLES = "requiredRoles";
  private static final String REQUIRED_RISK_TAGS = "requiredRiskTags";

  @StringListProperty(
      description = "List of all roles the user must have.",
      exampleElements = { "basic", "weak", "strong" },
      optional = true,
      mandatoryUnless = REQUIRED_RISK_TAGS
  )
  private List<String> requiredRoles;

  @PluginListProperty(
      description = "List of all Risk Tags the user must have.",
      optional = true,
      mandatoryUnless = REQUIRED_ROLES
  )
  private List<RiskTagPlugin> requiredRiskTags;

  @Override
  public boolean evaluate(Set<String> grantedRoles, Set<String> derivedRoles, RiskTags riskTags) {
    // A role counts if it is in either set; for example, required [basic, strong] with granted
    // {basic} and derived {strong} passes this loop.
    for (val role : requiredRoles) {
      if (!grantedRoles.contains(role) && !derivedRoles.contains(role)) {
        return false;
      }
    }
    // Each configured plugin is turned into a RiskTagImpl by name, so matching goes by tag name
    // alone. Any missing tag ends evaluation at once with false.
    for (val riskTag : requiredRiskTags) {
      if (!riskTags.containsRiskTag(RiskTagImpl.of(riskTag.getName()))) {
        return false;
      }
    }
    // Also reached when both lists are empty, so an empty AND is true.
    return true;
  }

}
