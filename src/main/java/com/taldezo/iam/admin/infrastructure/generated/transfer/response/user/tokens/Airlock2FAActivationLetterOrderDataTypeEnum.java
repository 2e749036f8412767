/*
 * Holds the single JSON:API type string for 2FA activation letter order resources; toString
 * returns it, while name() returns TYPE.
 */
package com.taldezo.iam.admin.infrastructure.generated.transfer.response.user.tokens;

public enum Airlock2FAActivationLetterOrderDataTypeEnum {
    TYPE("user.token.airlock-2fa.activation-letter-order");

    private final String type;

    Airlock2FAActivationLetterOrderDataTypeEnum(String type) {
        this.type = type;
    }

    @Override
    public String toString() {
        return this.type;
    }
}
