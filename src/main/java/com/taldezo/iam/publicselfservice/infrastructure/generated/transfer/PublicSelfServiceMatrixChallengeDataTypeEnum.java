/*
 * Holds the single JSON:API type value for matrix challenge resources; toString returns that
 * string rather than the constant name TYPE.
 */
package com.taldezo.iam.publicselfservice.infrastructure.generated.transfer;

public enum PublicSelfServiceMatrixChallengeDataTypeEnum {

    TYPE("public-self-service.matrix.challenge");

    private final String type;

    PublicSelfServiceMatrixChallengeDataTypeEnum(String type) {
        this.type = type;
    }

    @Override
    public String toString() {
        return type;
    }

}
