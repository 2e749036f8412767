/*
 * Enum with a single constant whose toString yields technical-client-registration.session, the
 * same type string that TechClientRegFlowResultData declares to Jackson.
 */
package com.taldezo.iam.techclientreg.api.infrastructure.generated.transfer.response;

public enum TechClientRegFlowResultDataTypeEnum {

    TYPE("technical-client-registration.session");

    /**
     * The value of the {@code type} element.
     */
    private final String type;

    TechClientRegFlowResultDataTypeEnum(final String type) {
        this.type = type;
    }

    @Override
    public String toString() {
        return type;
    }
}
