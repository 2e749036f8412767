/*
 * Supplies the single JSON:API type string for 2FA app device resources via toString; name() stays
 * TYPE.
 */
package com.taldezo.iam.admin.infrastructure.generated.transfer.response.user.tokens;

public enum Airlock2FAAppDeviceDataTypeEnum {
    TYPE("user.token.airlock-2fa.app-device");

    private final String type;

    Airlock2FAAppDeviceDataTypeEnum(String type) {
        this.type = type;
    }

    @Override
    public String toString() {
        return this.type;
    }
}
