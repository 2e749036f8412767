/*
 * Supplies the single fixed JSON:API type value for Cronto device resources, returned by toString
 * in place of the constant name TYPE.
 */
package com.taldezo.iam.admin.infrastructure.generated.transfer.response.user.tokens;

public enum CrontoDeviceDataTypeEnum {
    TYPE("user.token.cronto.device");

    private final String type;

    CrontoDeviceDataTypeEnum(String type) {
        this.type = type;
    }

    @Override
    public String toString() {
        return type;
    }
}
