/*
 * Sole constant TYPE; toString returns token.vasco-cronto.license.import, which differs from
 * name() and so cannot be passed to valueOf.
 */
package com.taldezo.iam.admin.infrastructure.generated.transfer.response.user.tokens;

public enum VascoCrontoLicenseImportResultTypeEnum {
    TYPE("token.vasco-cronto.license.import");

    private final String type;

    VascoCrontoLicenseImportResultTypeEnum(String type) {
        this.type = type;
    }

    @Override
    public String toString() {
        return type;
    }
}
