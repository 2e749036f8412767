/*
 * Declares a plugin-configurable access policy rule that pairs a list of role derivation
 * conditions with the roles it yields. Lombok generates the builder, the no-argument and
 * all-argument constructors and the getters, so the plugin framework can create an empty instance
 * and fill both fields, while code can also build one directly.
 */
package com.taldezo.iam.authentication.application.configuration.risk.accesspolicy.condition;

import com.taldezo.iam.authentication.application.configuration.risk.accesspolicy.RoleDerivationRuleConfig;
import com.taldezo.iam.authentication.domain.model.risk.accesspolicy.condition.RoleDerivationCondition;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.PluginListProperty;
import com.taldezo.iam.plugin.api.annotation.property.StringListProperty;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;

import java.util.List;

@Builder
@Plugin(displayName = "Conditional Risk-based Role Derivation", description = "An access policy rule deriving new roles from existing roles and Risk Tags by combining logical conditions.")
@AllArgsConstructor
@NoArgsConstructor
@Getter
public class ConditionalRiskBasedRoleDerivationConfig implements RoleDerivationRuleConfig {

  /**
   * Typed as the general RoleDerivationCondition, so NOT conditions can appear here next to AND
   * and OR conditions; the property is required.
   */
  @PluginListProperty(description = "This rule only matches if all of the defined conditions match.", optional = false)
  private List<RoleDerivationCondition> conditions;

  /**
   * Only role names are stored; nothing in this class grants them, so any reader goes through
   * getTargetRoles().
   */
  @StringListProperty(
      description = "The resulting roles if all required conditions can be satisfied.",
      exampleElements = { "strong", "loa2" },
      optional = false
  )
  private List<String> targetRoles;

}
