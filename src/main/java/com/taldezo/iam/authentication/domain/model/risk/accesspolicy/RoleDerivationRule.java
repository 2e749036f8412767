/*
 * Contract for computing extra roles from granted roles, already derived roles and risk tags.
 */
package com.taldezo.iam.authentication.domain.model.risk.accesspolicy;

import com.taldezo.iam.authentication.domain.model.risk.RiskTags;

import java.util.Set;

public interface RoleDerivationRule {
    Set<String> getDerivedRoles(String username, Set<String> currentRoles, Set<String> derivedRoles, RiskTags riskTags);
}
