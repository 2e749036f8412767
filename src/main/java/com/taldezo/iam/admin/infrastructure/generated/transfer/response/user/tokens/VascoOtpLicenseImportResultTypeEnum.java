/*
 * Single-constant enum for the license-import resource type; toString yields its type string
 * rather than the constant name.
 */
package com.taldezo.iam.admin.infrastructure.generated.transfer.response.user.tokens;

public enum VascoOtpLicenseImportResultTypeEnum {

    TYPE("token.vasco-otp.license.import");

    private final String type;

    private VascoOtpLicenseImportResultTypeEnum(String type) {
        this.type = type;
    }

    @Override
    public String toString() {
        return type;
    }
}
