/*
 * Gives goto-target resource objects their fixed JSON:API type, which toString returns as
 * "authentication.goto-target" instead of TYPE.
 */
package com.taldezo.iam.authentication.infrastructure.generated.transfer.response;

public enum AuthenticationGotoTargetAttributesDataTypeEnum {
    TYPE("authentication.goto-target");

    private final String type;

    AuthenticationGotoTargetAttributesDataTypeEnum(String type) {
        this.type = type;
    }

    @Override
    public String toString() {
        return type;
    }
}
