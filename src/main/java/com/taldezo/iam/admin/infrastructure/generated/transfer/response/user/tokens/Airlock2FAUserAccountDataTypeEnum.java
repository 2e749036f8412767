/*
 * Supplies the single fixed JSON:API type value for Airlock 2FA account resources, returned by
 * toString in place of the constant name.
 */
package com.taldezo.iam.admin.infrastructure.generated.transfer.response.user.tokens;

public enum Airlock2FAUserAccountDataTypeEnum {
    TYPE("user.token.airlock-2fa.account");

    private final String type;

    Airlock2FAUserAccountDataTypeEnum(String type) {
        this.type = type;
    }

    @Override
    public String toString() {
        return type;
    }
}
