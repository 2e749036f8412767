/*
 * Holds the single JSON:API type value for dynamic-step resources; toString returns that string
 * rather than the constant name TYPE.
 */
package com.taldezo.iam.publicselfservice.infrastructure.generated.transfer;

public enum PublicSelfServiceDynamicStepActivationDataTypeEnum {

    TYPE("public-self-service.dynamic-step");

    private final String type;

    PublicSelfServiceDynamicStepActivationDataTypeEnum(String type) {
        this.type = type;
    }

    @Override
    public String toString() {
        return type;
    }

}
