/*
 * Single-constant enum holding the JSON:API resource type string for OpenID Connect session
 * management UI configuration, which toString returns.
 */
package com.taldezo.iam.authentication.infrastructure.generated.transfer.response.ui;

public enum OpenIdConnectSessionManagementUiConfigDataTypeEnum {
    TYPE("ui.authentication.oidc.session-management.config");

    private final String type;

    OpenIdConnectSessionManagementUiConfigDataTypeEnum(String type) {
        this.type = type;
    }

    @Override
    public String toString() {
        return type;
    }
}
