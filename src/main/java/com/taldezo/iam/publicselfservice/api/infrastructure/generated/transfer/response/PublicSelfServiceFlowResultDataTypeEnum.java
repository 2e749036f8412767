/*
 * Enum with a single constant whose text is the JSON type name of the public self-service session
 * result.
 */
package com.taldezo.iam.publicselfservice.api.infrastructure.generated.transfer.response;

public enum PublicSelfServiceFlowResultDataTypeEnum {
    TYPE("public-self-service.session");

    private final String type;

    PublicSelfServiceFlowResultDataTypeEnum(String type) {
        this.type = type;
    }

    /**
     * Returns the stored string instead of the constant name TYPE.
     */
    @Override
    public String toString() {
        return type;
    }
}
