package com.taldezo.iam.authentication.domain.model.risk.accesspolicy.condition;

/**
 * Interface for classes representing a Role derivation condition, that accepts two input sets,
 * one for granted and one for already derived roles.
 */
public interface BinaryRoleDerivationCondition extends RoleDerivationCondition {

}
