/*
 * Deferred answer for a mobile-only message approval, holding a session id and a mobile
 * authentication URI.
 */
package com.taldezo.iam.factor.domain.model.airlock2fa;

public record MobileOnlyDeferredMessageApprovalAnswer(Airlock2FASessionId sessionId,
        Airlock2FAMobileAuthUri mobileAuthUri) implements DeferredAuthenticationAnswer {

    /**
     * The interface asks for getSessionId, which the record's own accessor sessionId() does not
     * provide.
     */
    @Override
    public Airlock2FASessionId getSessionId() {
        return sessionId;
    }
}
