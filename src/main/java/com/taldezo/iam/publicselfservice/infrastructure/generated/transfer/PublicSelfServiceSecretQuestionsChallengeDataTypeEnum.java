/*
 * Stores the single JSON:API type string for secret-questions challenge resources; toString
 * returns that string, not the name TYPE.
 */
package com.taldezo.iam.publicselfservice.infrastructure.generated.transfer;

public enum PublicSelfServiceSecretQuestionsChallengeDataTypeEnum {
    TYPE("public-self-service.secret-questions.challenge");

    private final String type;

    PublicSelfServiceSecretQuestionsChallengeDataTypeEnum(String type) {
        this.type = type;
    }

    @Override
    public String toString() {
        return type;
    }
}
