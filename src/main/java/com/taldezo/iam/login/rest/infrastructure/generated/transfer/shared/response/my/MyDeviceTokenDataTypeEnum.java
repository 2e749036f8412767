/*
 * Holds the one JSON:API type string for device-token resources, which toString returns instead of
 * the name TYPE.
 */
package com.taldezo.iam.login.rest.infrastructure.generated.transfer.shared.response.my;

public enum MyDeviceTokenDataTypeEnum {

    TYPE("my.token.device-token");

    private final String type;

    MyDeviceTokenDataTypeEnum(String type) {
        this.type = type;
    }

    @Override
    public String toString() {
        return type;
    }
}
