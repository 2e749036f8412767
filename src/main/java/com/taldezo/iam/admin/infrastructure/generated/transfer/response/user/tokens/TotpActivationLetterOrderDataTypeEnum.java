/*
 * Defines the single JSON:API type tag for TOTP activation-letter order resources, returned by
 * toString rather than the constant name TYPE.
 */
package com.taldezo.iam.admin.infrastructure.generated.transfer.response.user.tokens;

public enum TotpActivationLetterOrderDataTypeEnum {
    TYPE("user.token.oath.totp.activation-letter.order");

    private final String type;

    TotpActivationLetterOrderDataTypeEnum(String type) {
        this.type = type;
    }

    @Override
    public String toString() {
        return this.type;
    }
}
