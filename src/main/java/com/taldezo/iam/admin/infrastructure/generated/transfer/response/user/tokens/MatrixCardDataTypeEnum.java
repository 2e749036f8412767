/*
 * Enum with one constant whose toString returns "user.token.matrix" rather than the constant name
 * TYPE.
 */
package com.taldezo.iam.admin.infrastructure.generated.transfer.response.user.tokens;

public enum MatrixCardDataTypeEnum {
    TYPE("user.token.matrix");

    private final String type;

    MatrixCardDataTypeEnum(String type) {
        this.type = type;
    }

    @Override
    public String toString() {
        return type;
    }
}
