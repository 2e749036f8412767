/*
 * Enum with one constant whose toString returns "user.password.order" rather than the constant
 * name TYPE.
 */
package com.taldezo.iam.admin.infrastructure.generated.transfer.response.user.tokens;

public enum OrderPasswordDataTypeEnum {
    TYPE("user.password.order");

    private final String type;

    OrderPasswordDataTypeEnum(String type) {
        this.type = type;
    }

    @Override
    public String toString() {
        return type;
    }
}
