/*
 * Holds the OIDC session-management UI setting, a debug flag, under a fixed Jackson type name.
 */
package com.taldezo.iam.authentication.infrastructure.transfer.response.ui;

import com.fasterxml.jackson.annotation.JsonTypeName;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
@JsonTypeName(OpenIdConnectSessionManagementUiConfigData.AUTH_UI_OIDC_CHECK_SESSION_CONFIG_TYPE)
public class OpenIdConnectSessionManagementUiConfigData {

    public static final String AUTH_UI_OIDC_CHECK_SESSION_CONFIG_TYPE =
            "ui.authentication.oidc.session-management.config";

    /**
     * Primitive, so it is false after the no-args constructor and is never null in JSON.
     */
    private boolean debug;
}
