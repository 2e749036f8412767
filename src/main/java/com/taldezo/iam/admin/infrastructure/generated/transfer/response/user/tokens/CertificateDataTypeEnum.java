/*
 * Supplies the single fixed JSON:API type value for certificate resources, returned by toString
 * rather than the constant name.
 */
package com.taldezo.iam.admin.infrastructure.generated.transfer.response.user.tokens;

public enum CertificateDataTypeEnum {
    TYPE("user.token.x509");

    private final String type;

    CertificateDataTypeEnum(String type) {
        this.type = type;
    }

    @Override
    public String toString() {
        return type;
    }
}
