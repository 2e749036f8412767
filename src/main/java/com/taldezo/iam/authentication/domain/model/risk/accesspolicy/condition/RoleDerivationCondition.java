package com.taldezo.iam.authentication.domain.model.risk.accesspolicy.condition;

import com.taldezo.iam.authentication.domain.model.risk.RiskTags;

import java.util.Set;

/**
 * Interface for all classes that represent a condition for conditional Role derivation.
 */
public interface RoleDerivationCondition {

    /**
     * Returns true when the condition holds; a single false result blocks the whole derivation.
     */
    boolean evaluate(Set<String> grantedRoles, Set<String> derivedRoles, RiskTags riskTags);
}
