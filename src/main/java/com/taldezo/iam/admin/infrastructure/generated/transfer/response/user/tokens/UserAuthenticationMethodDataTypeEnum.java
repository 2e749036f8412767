/*
 * Provides the single JSON:API type tag for authentication-method resources, which toString
 * returns in place of the constant name.
 */
package com.taldezo.iam.admin.infrastructure.generated.transfer.response.user.tokens;

public enum UserAuthenticationMethodDataTypeEnum {
    TYPE("user.authentication-method");

    private final String type;

    UserAuthenticationMethodDataTypeEnum(String type) {
        this.type = type;
    }

    @Override
    public String toString() {
        return this.type;
    }
}
