/*
 * Enum with one constant whose toString returns "user.token.matrix.usage" rather than the constant
 * name TYPE.
 */
package com.taldezo.iam.admin.infrastructure.generated.transfer.response.user.tokens;

public enum MatrixCardUsageDataTypeEnum {
    TYPE("user.token.matrix.usage");

    private final String type;

    MatrixCardUsageDataTypeEnum(String type) {
        this.type = type;
    }

    @Override
    public String toString() {
        return type;
    }
}
