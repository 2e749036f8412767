/*
 * Single-constant enum holding the JSON:API resource type string for non-flow authentication UI
 * configuration, which toString returns.
 */
package com.taldezo.iam.authentication.infrastructure.generated.transfer.response.ui;

public enum AuthenticationNonFlowUiConfigDataTypeEnum {
    TYPE("ui.authentication.non-flow.config");

    private final String type;

    AuthenticationNonFlowUiConfigDataTypeEnum(String type) {
        this.type = type;
    }

    @Override
    public String toString() {
        return type;
    }
}
