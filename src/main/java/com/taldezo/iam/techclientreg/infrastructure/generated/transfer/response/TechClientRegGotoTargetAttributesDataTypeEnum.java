/*
 * Single-constant enum holding the JSON:API type string for goto target resources; toString
 * returns that string, not the constant name.
 */
package com.taldezo.iam.techclientreg.infrastructure.generated.transfer.response;

public enum TechClientRegGotoTargetAttributesDataTypeEnum {
    TYPE("technical-client-registration.goto-target"),
    ;

    private final String type;

    TechClientRegGotoTargetAttributesDataTypeEnum(String type) {
        this.type = type;
    }

    @Override
    public String toString() {
        return this.type;
    }
}
