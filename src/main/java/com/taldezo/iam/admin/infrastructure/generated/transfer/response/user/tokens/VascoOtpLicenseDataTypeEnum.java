/*
 * Single-constant enum holding the resource type string for license information; toString returns
 * that string instead of the constant name TYPE.
 */
package com.taldezo.iam.admin.infrastructure.generated.transfer.response.user.tokens;

public enum VascoOtpLicenseDataTypeEnum {

    TYPE("token.vasco-otp.license.information");

    private final String type;

    private VascoOtpLicenseDataTypeEnum(String type) {
        this.type = type;
    }

    @Override
    public String toString() {
        return type;
    }
}
