/*
 * Holds the single JSON:API type value for goto-target resources; toString returns that string
 * rather than the constant name TYPE.
 */
package com.taldezo.iam.publicselfservice.infrastructure.generated.transfer;

public enum PublicSelfServiceGotoTargetAttributesDataTypeEnum {

    TYPE("public-self-service.goto-target");

    private final String type;

    PublicSelfServiceGotoTargetAttributesDataTypeEnum(String type) {
        this.type = type;
    }

    @Override
    public String toString() {
        return type;
    }

}
