/*
 * Supplies the single fixed JSON:API type value for Cronto activation code resources, returned by
 * toString instead of the constant name.
 */
package com.taldezo.iam.admin.infrastructure.generated.transfer.response.user.tokens;

public enum CrontoActivationCodeDataTypeEnum {
    TYPE("user.token.cronto.activation-code");

    private final String type;

    CrontoActivationCodeDataTypeEnum(String type) {
        this.type = type;
    }

    @Override
    public String toString() {
        return type;
    }
}
