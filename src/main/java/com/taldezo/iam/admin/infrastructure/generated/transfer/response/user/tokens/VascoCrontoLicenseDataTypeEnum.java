/*
 * One constant, TYPE, whose toString returns token.vasco-cronto.license.information; valueOf
 * matches only the name TYPE.
 */
package com.taldezo.iam.admin.infrastructure.generated.transfer.response.user.tokens;

public enum VascoCrontoLicenseDataTypeEnum {
    TYPE("token.vasco-cronto.license.information");

    private final String type;

    VascoCrontoLicenseDataTypeEnum(String type) {
        this.type = type;
    }

    @Override
    public String toString() {
        return type;
    }
}
