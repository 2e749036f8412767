/*
 * Holds a single string type identifier; the throwing private constructor blocks instantiation.
 */
package com.taldezo.iam.oauth2.infrastructure.transfer.type;

public final class OAuth2SessionType {
    public static final String OAUTH2_SESSION_TYPE = "oauth2-session";

    private OAuth2SessionType() {
        throw new AssertionError();
    }
}
