/*
 * Holds the single JSON:API type value for Cronto challenge resources; toString returns that
 * string rather than the constant name TYPE.
 */
package com.taldezo.iam.publicselfservice.infrastructure.generated.transfer;

public enum PublicSelfServiceCrontoChallengeDataTypeEnum {

    TYPE("public-self-service.approval.cronto.challenge");

    private final String type;

    PublicSelfServiceCrontoChallengeDataTypeEnum(String type) {
        this.type = type;
    }

    @Override
    public String toString() {
        return type;
    }
}
