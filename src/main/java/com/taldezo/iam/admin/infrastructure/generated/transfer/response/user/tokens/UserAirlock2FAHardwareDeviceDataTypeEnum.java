/*
 * Holds the one JSON:API type tag for Airlock 2FA hardware-device resources, and toString yields
 * that tag instead of the constant name TYPE.
 */
package com.taldezo.iam.admin.infrastructure.generated.transfer.response.user.tokens;

public enum UserAirlock2FAHardwareDeviceDataTypeEnum {
    TYPE("user.token.airlock-2fa.hardware-device");

    private final String type;

    UserAirlock2FAHardwareDeviceDataTypeEnum(String type) {
        this.type = type;
    }

    @Override
    public String toString() {
        return this.type;
    }
}
