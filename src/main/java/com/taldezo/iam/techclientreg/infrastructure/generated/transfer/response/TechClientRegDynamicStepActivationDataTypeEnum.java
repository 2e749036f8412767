/*
 * Single-constant enum holding the JSON:API type string for dynamic step resources; toString
 * returns that string, not the constant name.
 */
package com.taldezo.iam.techclientreg.infrastructure.generated.transfer.response;

public enum TechClientRegDynamicStepActivationDataTypeEnum {
    TYPE("technical-client-registration.dynamic-step"),
    ;

    private final String type;

    TechClientRegDynamicStepActivationDataTypeEnum(String type) {
        this.type = type;
    }

    @Override
    public String toString() {
        return this.type;
    }
}
