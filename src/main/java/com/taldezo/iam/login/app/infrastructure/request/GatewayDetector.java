/*
 * Decides whether a request passed through the gateway by checking its cookies against the gateway
 * settings taken from the default configuration context.
 */
package com.taldezo.iam.login.app.infrastructure.request;

import com.taldezo.iam.core.application.configuration.waf.AirlockGatewayConfig;
import com.taldezo.iam.core.misc.util.airlock.AirlockWAFEnvValues;
import com.taldezo.iam.login.app.misc.configuration.Loginapp;
import com.taldezo.iam.login.application.configuration.gateway.LoginappGatewayConfig;
import com.taldezo.iam.plugin.api.config.ConfigurationContext;

import jakarta.servlet.http.HttpServletRequest;

/**
 * Detects gateway presence by checking whether some of the configured environment cookies are present.
 */
public final class GatewayDetector {

    public static boolean isGatewayPresent(HttpServletRequest request) {
        Loginapp loginapp = Loginapp.get(ConfigurationContext.defaultContext());

        // If there is no gateway config, or it has no gateway settings, the result is false and
        // the cookies are never examined.
        return loginapp.getGatewayConfig().map(LoginappGatewayConfig::getAirlockGatewaySettings)
                .map(wafConfig -> hasSomeEnvironmentCookies(request, wafConfig))
                .orElse(false);
    }

    private static boolean hasSomeEnvironmentCookies(HttpServletRequest request, AirlockGatewayConfig wafConfig) {
        return AirlockWAFEnvValues.airlockWAFEnvValues(request.getCookies(), wafConfig)
                .hasEnvironmentCookie();
    }

    private GatewayDetector() {
    }
}
