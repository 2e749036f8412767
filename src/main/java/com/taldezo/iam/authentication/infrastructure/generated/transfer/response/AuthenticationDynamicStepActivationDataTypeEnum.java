/*
 * Fixes the JSON:API type of dynamic step resources; toString returns
 * "authentication.dynamic-step", not the constant name TYPE.
 */
package com.taldezo.iam.authentication.infrastructure.generated.transfer.response;

public enum AuthenticationDynamicStepActivationDataTypeEnum {
    TYPE("authentication.dynamic-step");

    private final String type;

    AuthenticationDynamicStepActivationDataTypeEnum(String type) {
        this.type = type;
    }

    @Override
    public String toString() {
        return type;
    }
}
