package com.taldezo.iam.factor.domain.model.airlock2fa;

import lombok.Value;

/**
 * Class that encapsulates a session identifier for an Airlock 2FA session, whose toString method returns a redacted
 * string so as not to expose the underlying session identifier.
 */
@Value
public class Airlock2FASessionId {

    private static final String NOT_SENSITIVE_SESSION_ID = "****";

    private Airlock2FASessionId(final String sessionIdValue) {
        this.sessionId = sessionIdValue;
    }

    private final String sessionId;

    /**
     * This overrides the toString that Lombok would generate, so the identifier is never printed.
     * equals and hashCode still compare the real value.
     */
    @Override
    public String toString() {
        return NOT_SENSITIVE_SESSION_ID;
    }

    public static Airlock2FASessionId airlock2FASessionId(final String sessionIdValue) {
        return new Airlock2FASessionId(sessionIdValue);
    }

}
