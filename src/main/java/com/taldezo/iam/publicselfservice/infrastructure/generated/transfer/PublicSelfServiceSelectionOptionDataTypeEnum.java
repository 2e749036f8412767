/*
 * Keeps the one JSON:API type string for selection option resources; toString returns it instead
 * of TYPE.
 */
package com.taldezo.iam.publicselfservice.infrastructure.generated.transfer;

public enum PublicSelfServiceSelectionOptionDataTypeEnum {
    TYPE("public-self-service.selection.option");

    private final String type;

    PublicSelfServiceSelectionOptionDataTypeEnum(String type) {
        this.type = type;
    }

    @Override
    public String toString() {
        return type;
    }
}
