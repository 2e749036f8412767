/*
 * A single-constant enum whose toString returns the JSON:API resource type "flow.information".
 */
package com.taldezo.iam.login.rest.infrastructure.generated.transfer;

public enum FlowInformationDataTypeEnum {
    
    TYPE("flow.information");

    private final String type;
    FlowInformationDataTypeEnum(String type) {
        this.type = type;
    }

    @Override
    public String toString() {
        return type;
    }
}
