/*
 * Holds the one JSON:API type string for this resource, and toString returns that string rather
 * than TYPE.
 */
package com.taldezo.iam.authentication.infrastructure.generated.transfer.response;

public enum Airlock2FADeviceDataTypeEnum {
    TYPE("authentication.airlock-2fa.device");
    private final String type;

    Airlock2FADeviceDataTypeEnum(final String type) {
        this.type = type;
    }

    @Override
    public String toString() {
        return this.type;
    }
}
