/*
 * Enum with one constant whose toString returns "user.token.matrix.order" instead of the constant
 * name TYPE.
 */
package com.taldezo.iam.admin.infrastructure.generated.transfer.response.user.tokens;

public enum MatrixCardOrderDataTypeEnum {
    TYPE("user.token.matrix.order");

    private final String type;

    MatrixCardOrderDataTypeEnum(String type) {
        this.type = type;
    }

    @Override
    public String toString() {
        return type;
    }
}
