/*
 * Enum with one constant whose toString returns "user.token.mtan.otp" instead of the constant name
 * TYPE.
 */
package com.taldezo.iam.admin.infrastructure.generated.transfer.response.user.tokens;

public enum MtanTokenOtpDataTypeEnum {
    TYPE("user.token.mtan.otp");

    private final String type;

    MtanTokenOtpDataTypeEnum(String type) {
        this.type = type;
    }

    @Override
    public String toString() {
        return type;
    }
}
