/*
 * Marker type shared by role derivation rule configurations; it declares no members.
 */
package com.taldezo.iam.authentication.application.configuration.risk.accesspolicy;

public interface RoleDerivationRuleConfig {}
