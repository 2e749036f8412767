/*
 * Enumerates a fixed set of multi-flow kinds, each usable wherever a MultiFlowType is expected.
 */
package com.taldezo.iam.flow.types.api.domain.model.session;

/**
 * Types of known multi-flows
 */
public enum KnownMultiFlowType implements MultiFlowType {
    PUBLIC_SELF_SERVICE,
    TECH_CLIENT_REG,
    TRANSACTION_APPROVAL,
    USER_SELF_REG,
    SELF_SERVICE,
    AUTHENTICATION_AND_AUTHORIZATION,
}
