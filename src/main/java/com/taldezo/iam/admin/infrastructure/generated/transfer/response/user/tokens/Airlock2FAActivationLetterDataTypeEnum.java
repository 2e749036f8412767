/*
 * Gives the single JSON:API type string for 2FA activation letter resources via toString; name()
 * still yields TYPE.
 */
package com.taldezo.iam.admin.infrastructure.generated.transfer.response.user.tokens;

public enum Airlock2FAActivationLetterDataTypeEnum {
    TYPE("user.token.airlock-2fa.activation-letter");

    private final String type;

    Airlock2FAActivationLetterDataTypeEnum(String type) {
        this.type = type;
    }

    @Override
    public String toString() {
        return this.type;
    }
}
