/*
 * Enum of token verification outcomes, each with a fixed lower case text returned by
 * getDescription. The constants, not the texts, distinguish the outcomes.
 */
package com.taldezo.iam.core.misc.tokenverifier;

/**
 * The outcome of a token verification by a {@link TokenVerifier}.
 */
public enum TokenVerifierResponse {
    /** The token is valid. */
    TOKEN_ACCEPTED("token accepted"),
    /** The token is wrong. */
    TOKEN_DENIED("token denied"),
    /** The token exists but is not active. */
    TOKEN_INACTIVE("token inactive"),
    /** The token is valid, and the user must set a new PIN. */
    NEW_PIN_REQUIRED("new PIN required"),
    /** The new PIN was accepted. */
    NEW_PIN_ACCEPTED("new PIN accepted"),
    /** The token is valid, but the next token must be entered as well (for example to resynchronize). */
    NEXT_TOKEN_REQUIRED("next token required"),
    /** The answer of the back end could not be interpreted. */
    UNKNOWN("unknown response");

    /**
     * Set once per constant and never changed.
     */
    private final String description;

    TokenVerifierResponse(String description) {
        this.description = description;
    }

    /**
     * @return a short text for log messages
     */
    public String getDescription() {
        // The texts are plain and meant for log output; changing one alters only what is logged,
        // not which constant is returned.
        return description;
    }
}
