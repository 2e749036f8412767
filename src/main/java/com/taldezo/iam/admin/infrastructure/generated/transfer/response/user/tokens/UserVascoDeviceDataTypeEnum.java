/*
 * Holds the single constant TYPE, whose toString returns user.token.vasco.device while name()
 * still returns TYPE.
 */
package com.taldezo.iam.admin.infrastructure.generated.transfer.response.user.tokens;

public enum UserVascoDeviceDataTypeEnum {
    TYPE("user.token.vasco.device");

    private final String type;

    UserVascoDeviceDataTypeEnum(String type) {
        this.type = type;
    }

    @Override
    public String toString() {
        return type;
    }
}
