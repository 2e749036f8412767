/*
 * Resolves per-request login values (gateway settings, SSL session id, display locale and client
 * IP) by reading the login app configuration out of the given ConfigurationContext on each call.
 * The gateway lookup feeds both the cookie prefix used to find the SSL session id and the client
 * IP resolution. When no gateway is configured, null is handed on to those helpers instead of
 * settings.
 */
package com.taldezo.iam.login.app.misc.util;

import com.taldezo.iam.common.application.configuration.language.LanguageSettings;
import com.taldezo.iam.core.application.configuration.waf.AirlockGatewayConfig;
import com.taldezo.iam.core.misc.util.ServletUtils;
import com.taldezo.iam.core.misc.util.airlock.AirlockEnvCookie;
import com.taldezo.iam.login.app.misc.configuration.Loginapp;
import com.taldezo.iam.login.app.misc.displaylanguage.BrowserLanguageExtractor;
import com.taldezo.iam.login.app.misc.displaylanguage.DisplayLanguage;
import com.taldezo.iam.login.app.misc.displaylanguage.DisplayLanguageExtractor;
import com.taldezo.iam.login.app.misc.ip.ClientIpAddress;
import com.taldezo.iam.login.application.configuration.gateway.LoginappGatewayConfig;
import com.taldezo.iam.plugin.api.config.ConfigurationContext;

import jakarta.servlet.http.HttpServletRequest;

import java.util.Locale;
import java.util.Optional;

/**
 * Utility methods related to runtime configuration objects. All methods in this class resolve configuration objects
 * from the given context on every call.
 */
public final class ServletConfigUtils {

    private ServletConfigUtils() {
        // prevent instantiation
    }

    /**
     * Empty when the login app has no gateway config, or when that config's Airlock settings are
     * null, because Optional.map turns a null result into empty.
     */
    public static Optional<AirlockGatewayConfig> findGatewayConfig(ConfigurationContext context) {
        return Loginapp.get(context)
                .getGatewayConfig()
                .map(LoginappGatewayConfig::getAirlockGatewaySettings);
    }

    public static Optional<String> determineSslSessionId(HttpServletRequest request,
                                                         ConfigurationContext context) {
        // ofNullable maps a null id from ServletUtils to an empty Optional rather than passing
        // null to callers.
        return Optional.ofNullable(ServletUtils.getSslSessionId(
                request,
                airlockEnvironmentCookiePrefix(context)));
    }

    public static Locale determineDisplayLanguage(HttpServletRequest request,
                                                  ConfigurationContext context) {
        LanguageSettings settings = Loginapp.get(context).getLanguageSettings();
        DisplayLanguageExtractor extractor = new BrowserLanguageExtractor(request);
        // A language found in the browser request wins. Only when the extractor yields nothing is
        // the configured default tag parsed into the Locale.
        return Locale.forLanguageTag(extractor.extract(settings)
                .map(DisplayLanguage::getLanguage)
                .orElse(settings.getDefaultLanguage()));
    }

    public static ClientIpAddress determineClientIpAddress(HttpServletRequest request,
                                                           ConfigurationContext context) {
        ClientIpAddress clientIpAddress =
                new ClientIpAddress(request, findGatewayConfig(context).orElse(null));
        // The address is passed back to the request through rememberForLoggingOf before it is
        // returned.
        clientIpAddress.rememberForLoggingOf(request);
        return clientIpAddress;
    }

    private static String airlockEnvironmentCookiePrefix(ConfigurationContext context) {
        // Null is passed as the gateway settings when no gateway is configured.
        return AirlockEnvCookie.getAirlockEnvironmentCookiePrefix(findGatewayConfig(context).orElse(null));
    }
}
