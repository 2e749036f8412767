/*
 * Supplies the single fixed JSON:API type value for hardware token resources, returned by toString
 * instead of the constant name TYPE.
 */
package com.taldezo.iam.admin.infrastructure.generated.transfer.response.user.tokens;

public enum Airlock2FAHardwareTokenDataTypeEnum {
    TYPE("token.airlock-2fa.hardware-token");

    private final String type;

    Airlock2FAHardwareTokenDataTypeEnum(String type) {
        this.type = type;
    }

    @Override
    public String toString() {
        return type;
    }
}
