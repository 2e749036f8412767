/*
 * Holds the single JSON:API type tag for secret-question resources, and toString returns that tag
 * rather than the constant name TYPE.
 */
package com.taldezo.iam.admin.infrastructure.generated.transfer.response.user.tokens;

public enum SecretQuestionDataTypeEnum {
    TYPE("user.secret-question");

    private final String type;

    SecretQuestionDataTypeEnum(String type) {
        this.type = type;
    }

    @Override
    public String toString() {
        return this.type;
    }
}
