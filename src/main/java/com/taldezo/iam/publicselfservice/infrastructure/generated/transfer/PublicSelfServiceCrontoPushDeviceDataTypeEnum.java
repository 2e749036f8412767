/*
 * Holds the single JSON:API type value for Cronto push-device resources; toString returns that
 * string instead of the constant name.
 */
package com.taldezo.iam.publicselfservice.infrastructure.generated.transfer;

public enum PublicSelfServiceCrontoPushDeviceDataTypeEnum {

    TYPE("public-self-service.approval.cronto.push-device");

    private final String type;

    PublicSelfServiceCrontoPushDeviceDataTypeEnum(String type) {
        this.type = type;
    }

    @Override
    public String toString() {
        return type;
    }

}
