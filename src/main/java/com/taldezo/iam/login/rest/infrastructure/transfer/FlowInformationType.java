package com.taldezo.iam.login.rest.infrastructure.transfer;

import com.fasterxml.jackson.annotation.JsonValue;

/**
 * Represents a valid flow type.
 */
public enum FlowInformationType {
    /** User authentication flow. */
    AUTHENTICATION("authentication"),

    /** Protected self-service flow. */
    PROTECTED_SELF_SERVICE("protected-self-service"),

    /** Public self-service flow. */
    PUBLIC_SELF_SERVICE("public-self-service"),

    /** Technical client registration flow. */
    TECH_CLIENT_REGISTRATION("tech-client-registration"),

    /** User self-registration flow. */
    USER_SELF_REGISTRATION("user-self-registration");

    private final String identifier;

    FlowInformationType(String identifier) {
        this.identifier = identifier;
    }

    /**
     * Jackson writes each constant as this string, so PUBLIC_SELF_SERVICE becomes
     * "public-self-service"; changing an identifier changes the wire format.
     */
    @JsonValue
    public String getIdentifier() {
        return identifier;
    }
}
