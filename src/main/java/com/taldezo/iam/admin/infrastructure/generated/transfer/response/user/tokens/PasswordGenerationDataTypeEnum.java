/*
 * Enum with one constant whose toString returns "user.password.generation" rather than the
 * constant name TYPE.
 */
package com.taldezo.iam.admin.infrastructure.generated.transfer.response.user.tokens;

public enum PasswordGenerationDataTypeEnum {
    TYPE("user.password.generation");

    private final String type;

    PasswordGenerationDataTypeEnum(String type) {
        this.type = type;
    }

    @Override
    public String toString() {
        return type;
    }
}
