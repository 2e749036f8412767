/*
 * Carries a single boolean setting, lockUserOnFraud, for authentication status handling.
 */
package com.taldezo.iam.factor.domain.model.airlock2fa;

public record AuthenticationStatusSettings(boolean lockUserOnFraud) {
}
