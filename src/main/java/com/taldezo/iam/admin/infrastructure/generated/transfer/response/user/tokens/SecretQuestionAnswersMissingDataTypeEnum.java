/*
 * Enum with one constant whose toString returns "user.secret-question.answers.missing", a
 * hyphenated dotted name, instead of the constant name TYPE.
 */
package com.taldezo.iam.admin.infrastructure.generated.transfer.response.user.tokens;

public enum SecretQuestionAnswersMissingDataTypeEnum {
    TYPE("user.secret-question.answers.missing");

    private final String type;

    SecretQuestionAnswersMissingDataTypeEnum(String type) {
        this.type = type;
    }

    @Override
    public String toString() {
        return type;
    }
}
