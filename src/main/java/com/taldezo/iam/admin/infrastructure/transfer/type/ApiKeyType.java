/*
 * Constant-only holder for the API key type name; never instantiated.
 */
package com.taldezo.iam.admin.infrastructure.transfer.type;

public final class ApiKeyType {

    public static final String API_KEY_TYPE = "api-key";

    private ApiKeyType() {
        throw new AssertionError();
    }
}
