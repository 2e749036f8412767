/*
 * Wraps a single string value for user presence verification.
 */
package com.taldezo.iam.factor.domain.model.airlock2fa;

public record Airlock2FAUserPresenceVerification(String value)  {
}
