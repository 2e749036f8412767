/*
 * Holds the one JSON:API type tag for the authentication-methods resource, and toString returns
 * that tag rather than TYPE.
 */
package com.taldezo.iam.admin.infrastructure.generated.transfer.response.user.tokens;

public enum UserAuthenticationMethodsTypeEnum {
    TYPE("user.authentication-methods");

    private final String type;

    UserAuthenticationMethodsTypeEnum(String type) {
        this.type = type;
    }

    @Override
    public String toString() {
        return this.type;
    }
}
