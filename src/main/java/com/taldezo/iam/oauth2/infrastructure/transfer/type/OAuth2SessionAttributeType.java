/*
 * Holds one string type identifier as a constant; the private constructor throws, so the class is
 * never instantiated.
 */
package com.taldezo.iam.oauth2.infrastructure.transfer.type;

public final class OAuth2SessionAttributeType {
    public static final String OAUTH2_SESSION_ATTRIBUTE_TYPE = "oauth2-session-custom-attributes";

    private OAuth2SessionAttributeType() {
        throw new AssertionError();
    }
}
