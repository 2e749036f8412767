/*
 * Derives the configured target roles only when every configured condition evaluates true against
 * the granted roles, derived roles and risk tags.
 */
package com.taldezo.iam.authentication.domain.model.risk.accesspolicy.condition;

import com.taldezo.iam.authentication.application.configuration.risk.accesspolicy.condition.ConditionalRiskBasedRoleDerivationConfig;
import com.taldezo.iam.authentication.domain.model.risk.RiskTags;
import com.taldezo.iam.authentication.domain.model.risk.accesspolicy.RoleDerivationRule;
import com.google.common.collect.Sets;

import java.util.Set;

public class ConditionalRiskBasedRoleDerivation implements RoleDerivationRule {

    private final ConditionalRiskBasedRoleDerivationConfig config;

    public ConditionalRiskBasedRoleDerivation(ConditionalRiskBasedRoleDerivationConfig config) {
        this.config = config;
    }

    @Override
    public Set<String> getDerivedRoles(String username, Set<String> grantedRoles, Set<String> derivedRoles, RiskTags riskTags) {
        // Stops at the first false condition and returns a new empty set. An empty condition list
        // skips the loop and grants all target roles.
        for (RoleDerivationCondition condition : config.getConditions()) {
            if (!condition.evaluate(grantedRoles, derivedRoles, riskTags)) {
                return Sets.newHashSet();
            }
        }
        return Sets.newHashSet(config.getTargetRoles());
    }

}
