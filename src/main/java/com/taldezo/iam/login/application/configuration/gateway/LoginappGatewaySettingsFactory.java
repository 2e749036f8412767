/*
 * Static-only helper that turns a gateway configuration into WAF settings. It reads only the
 * control cookie name and the environment cookie prefix.
 */
package com.taldezo.iam.login.application.configuration.gateway;

import com.taldezo.iam.common.domain.model.gateway.WafSettings;

public final class LoginappGatewaySettingsFactory {

    private LoginappGatewaySettingsFactory() {}

    public static WafSettings wafSettings(LoginappGatewayConfig loginappGatewayConfig) {
        return WafSettings.builder(loginappGatewayConfig.getControlCookieName(), loginappGatewayConfig.getEnvironmentCookiePrefix())
                .build();
    }

}
