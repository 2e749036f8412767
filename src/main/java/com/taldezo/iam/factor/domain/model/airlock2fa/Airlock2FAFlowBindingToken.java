package com.taldezo.iam.factor.domain.model.airlock2fa;

/**
 * Carries one token string as an immutable value compared by content.
 */
public record Airlock2FAFlowBindingToken(String token) {}
