/*
 * One constant, TYPE; toString yields token.vasco.device while name() yields TYPE.
 */
package com.taldezo.iam.admin.infrastructure.generated.transfer.response.user.tokens;

public enum VascoDeviceDataTypeEnum {
    TYPE("token.vasco.device");

    private final String type;

    VascoDeviceDataTypeEnum(String type) {
        this.type = type;
    }

    @Override
    public String toString() {
        return type;
    }
}
