/*
 * Holds fixed string constants for a service id and an API key.
 */
package com.taldezo.iam.factor.domain.model.airlock2fa.futurae;

public final class FuturaeServerDummyConstants {

    public static final String DUMMY_SERVICE_ID = "00000000-0000-0000-0000-000000000000";
    public static final String DUMMY_API_KEY = "change-me";

    private FuturaeServerDummyConstants() {
        // Throws so the class cannot be instantiated, even through reflection.
        throw new AssertionError();
    }
}
