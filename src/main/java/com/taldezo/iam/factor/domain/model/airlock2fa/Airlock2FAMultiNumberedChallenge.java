package com.taldezo.iam.factor.domain.model.airlock2fa;

/**
 * Value Object class describing a single numbered challenge.
 *
 * @param value indicates the number of challenge codes that the CA shall be able to answer to
 */
public record Airlock2FAMultiNumberedChallenge(int value) {
}
