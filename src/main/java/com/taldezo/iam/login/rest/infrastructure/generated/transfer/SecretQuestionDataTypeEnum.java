/*
 * A single-constant enum whose toString returns the JSON:API resource type "secret-question".
 */
package com.taldezo.iam.login.rest.infrastructure.generated.transfer;

public enum SecretQuestionDataTypeEnum {
    
    TYPE("secret-question");

    private final String type;
    SecretQuestionDataTypeEnum(String type) {
        this.type = type;
    }

    @Override
    public String toString() {
        return type;
    }
}
