/*
 * Carries the one JSON:API type tag for TOTP activation-letter resources, exposed through toString
 * in place of the constant name.
 */
package com.taldezo.iam.admin.infrastructure.generated.transfer.response.user.tokens;

public enum TotpActivationLetterDataTypeEnum {
    TYPE("user.token.oath.totp.activation-letter");

    private final String type;

    TotpActivationLetterDataTypeEnum(String type) {
        this.type = type;
    }

    @Override
    public String toString() {
        return this.type;
    }
}
