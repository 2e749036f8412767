/*
 * Derives at most one role, the configured target role, when two checks pass in order. First, the
 * user must hold at least one required role among the granted or already derived roles, or no
 * roles are required. Second, every mandatory risk tag must be present and no excluding risk tag
 * may be. If either check fails, a new empty mutable set is returned.
 */
package com.taldezo.iam.authentication.domain.model.risk.accesspolicy;

import com.taldezo.iam.authentication.application.configuration.risk.RiskTagPlugin;
import com.taldezo.iam.authentication.application.configuration.risk.accesspolicy.SimpleRiskBasedRoleDerivationConfig;
import com.taldezo.iam.authentication.domain.model.risk.RiskTagImpl;
import com.taldezo.iam.authentication.domain.model.risk.RiskTags;
import com.google.common.collect.Sets;

import java.util.Set;

public class SimpleRiskBasedRoleDerivation implements RoleDerivationRule {

    private final SimpleRiskBasedRoleDerivationConfig config;

    public SimpleRiskBasedRoleDerivation(SimpleRiskBasedRoleDerivationConfig riskBasedRoleDerivationConfig) {
        this.config = riskBasedRoleDerivationConfig;
    }

    @Override
    public Set<String> getDerivedRoles(String username, Set<String> grantedRoles, Set<String> derivedRoles,
            RiskTags riskTags) {
        if (!satisfiesRoleConditions(grantedRoles, derivedRoles)) {
            return Sets.newHashSet();
        }
        if (!satisfiesRiskTagConditions(riskTags)) {
            return Sets.newHashSet();
        }
        return Sets.newHashSet(config.getTargetRole());
    }

    /**
     * Tags are looked up by name through name-only probes built by RiskTagImpl.of, so matching
     * rests on RiskTag equality. With no mandatory and no excluding tags configured, this returns
     * true.
     */
    private boolean satisfiesRiskTagConditions(RiskTags riskTags) {
        for (RiskTagPlugin mandatoryRiskTag : config.getMandatoryRiskTags()) {
            if (!riskTags.containsRiskTag(RiskTagImpl.of(mandatoryRiskTag.getName()))) {
                return false;
            }
        }
        for (RiskTagPlugin excludingRiskTag : config.getExcludingRiskTags()) {
            if (riskTags.containsRiskTag(RiskTagImpl.of(excludingRiskTag.getName()))) {
                return false;
            }
        }
        return true;
    }

    private boolean satisfiesRoleConditions(Set<String> grantedRoles, Set<String> derivedRoles) {
        if (config.getRequiredRoles()
                  .isEmpty()) { // no roles required
            return true;
        }

        // One match suffices: required {admin, auditor} with granted {user} and derived {auditor}
        // passes.
        for (String role : config.getRequiredRoles()) {
            if (grantedRoles.contains(role) || derivedRoles.contains(role)) {
                return true;
            }
        }
        return false;
    }

}
