/*
 * Binds the sole constant to its JSON:API type string; toString returns that string in place of
 * the constant name TYPE.
 */
package com.taldezo.iam.authentication.infrastructure.generated.transfer.response;

public enum Airlock2FADeviceEditAuthResponseAttributesDataTypeEnum {
    TYPE("authentication.airlock-2fa.device.data");
    private final String type;

    Airlock2FADeviceEditAuthResponseAttributesDataTypeEnum(String type) {
        this.type = type;
    }

    @Override
    public String toString() {
        return this.type;
    }
}
