/*
 * Holds the single JSON:API type value for FIDO challenge resources; toString returns that string,
 * not the constant name TYPE.
 */
package com.taldezo.iam.publicselfservice.infrastructure.generated.transfer;

public enum PublicSelfServiceFidoApprovalChallengeDataTypeEnum {

    TYPE("public-self-service.fido.challenge");

    private final String type;

    PublicSelfServiceFidoApprovalChallengeDataTypeEnum(String type) {
        this.type = type;
    }

    @Override
    public String toString() {
        return type;
    }

}
