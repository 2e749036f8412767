/*
 * Immutable deferred one-touch answer: a session id plus an optional multi-numbered challenge,
 * which may be empty.
 */
package com.taldezo.iam.factor.domain.model.airlock2fa;

import lombok.Value;

import java.util.Optional;

@Value
public class OneTouchDeferredMessageApprovalAnswer implements DeferredAuthenticationAnswer {
    Airlock2FASessionId sessionId;
    Optional<Airlock2FAMultiNumberedChallenge> multiNumberedChallenge;
}
