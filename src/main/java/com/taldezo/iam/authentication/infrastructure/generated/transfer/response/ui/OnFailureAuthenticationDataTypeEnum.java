/*
 * Single-constant enum holding the JSON:API resource type string for the on-failure authentication
 * UI resource, which toString returns.
 */
package com.taldezo.iam.authentication.infrastructure.generated.transfer.response.ui;

public enum OnFailureAuthenticationDataTypeEnum {
    TYPE("ui.authentication.on-failure");

    private final String type;

    OnFailureAuthenticationDataTypeEnum(String type) {
        this.type = type;
    }

    @Override
    public String toString() {
        return type;
    }
}
