/*
 * Supplies the fixed JSON:API type of each push-device resource object; toString yields
 * "authentication.cronto.push-device" instead of the constant name TYPE.
 */
package com.taldezo.iam.authentication.infrastructure.generated.transfer.response;

public enum AuthenticationCrontoPushDeviceDataTypeEnum {
    TYPE("authentication.cronto.push-device");

    private final String type;

    AuthenticationCrontoPushDeviceDataTypeEnum(String type) {
        this.type = type;
    }

    @Override
    public String toString() {
        return type;
    }
}
