/*
 * Single constant TYPE, whose toString gives user.token.vasco.activation-letter.order; valueOf
 * accepts only the name TYPE and throws IllegalArgumentException for that string.
 */
package com.taldezo.iam.admin.infrastructure.generated.transfer.response.user.tokens;

public enum UserVascoTokenActivationLetterOrderStatusDataTypeEnum {
    TYPE("user.token.vasco.activation-letter.order");

    private final String type;

    UserVascoTokenActivationLetterOrderStatusDataTypeEnum(String type) {
        this.type = type;
    }

    @Override
    public String toString() {
        return type;
    }
}
