/*
 * Exposes the request's Loginapp configuration and values derived from it, each request scoped.
 * Loginapp is looked up from the injected ConfigurationContext, and every other provider takes
 * either it or the Optional gateway config provided here, so all of them read the same
 * configuration within a request. The asynchronous executor is the one binding that is neither
 * request scoped nor derived from Loginapp.
 */
package com.taldezo.iam.login.app.infrastructure.factory.shared;

import com.taldezo.iam.authentication.application.configuration.targetapp.TargetApplicationsConfig;
import com.taldezo.iam.common.api.application.configuration.ConfigurationExtension;
import com.taldezo.iam.common.api.domain.model.async.AsynchronousExecutor;
import com.taldezo.iam.common.application.configuration.gateway.AirlockMicrogatewayConfig;
import com.taldezo.iam.common.application.configuration.logging.CorrelationIdSettingsConfig;
import com.taldezo.iam.common.application.service.JwksService;
import com.taldezo.iam.common.domain.model.async.AsynchronousExecutorImpl;
import com.taldezo.iam.common.infrastructure.service.JwksProvider;
import com.taldezo.iam.core.application.configuration.waf.AirlockGatewayConfig;
import com.taldezo.iam.login.app.misc.configuration.JwksLoginappConfig;
import com.taldezo.iam.login.app.misc.configuration.Loginapp;
import com.taldezo.iam.login.application.configuration.gateway.LoginappGatewayConfig;
import com.taldezo.iam.login.domain.model.fingerprinting.ClientFingerprintingLockoutThreshold;
import com.taldezo.iam.plugin.api.config.ConfigurationContext;
import com.google.inject.Exposed;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;
import com.google.inject.servlet.RequestScoped;

import java.util.List;
import java.util.Optional;

public final class LoginappModule extends PrivateModule {

    @Provides
    @RequestScoped
    @Exposed
    Loginapp provideLoginapp(ConfigurationContext context) {
        // Every other provider in this module depends on this lookup, directly or through the
        // gateway config.
        return Loginapp.get(context);
    }

    @Provides
    @RequestScoped
    @Exposed
    Optional<TargetApplicationsConfig> provideAuthenticationFlows(Loginapp loginapp) {
        return loginapp.getAuthenticationFlows();
    }

    @Provides
    @RequestScoped
    @Exposed
    Optional<ClientFingerprintingLockoutThreshold> provideClientFingerprintingThreshold(
            Optional<LoginappGatewayConfig> config) {
        // Without a gateway config the result is empty; with one but no threshold it is also
        // empty; with a threshold, the value is wrapped in ClientFingerprintingLockoutThreshold.
        return config.flatMap(LoginappGatewayConfig::getClientFingerprintingLockoutThreshold)
            .map(ClientFingerprintingLockoutThreshold::new);
    }

    @Provides
    @RequestScoped
    @Exposed
    Optional<AirlockGatewayConfig> provideAirlockGatewaySettings(Optional<LoginappGatewayConfig> gatewayConfig) {
        // map rather than flatMap, because the getter returns a plain value; if it returns null,
        // the result is an empty Optional.
        return gatewayConfig.map(LoginappGatewayConfig::getAirlockGatewaySettings);
    }

    @Provides
    @RequestScoped
    @Exposed
    Optional<AirlockMicrogatewayConfig> provideMicrogatewayConfig(Loginapp loginapp) {
        return loginapp.getMicrogatewayConfig();
    }

    @Provides
    @RequestScoped
    @Exposed
    List<ConfigurationExtension> provideConfigurationExtensions(Loginapp loginapp) {
        return loginapp.getCustomExtensions();
    }

    @Provides
    @RequestScoped
    @Exposed
    Optional<LoginappGatewayConfig> provideLoginappGatewayConfig(Loginapp loginapp) {
        return loginapp.getGatewayConfig();
    }

    @Exposed
    @Provides
    @RequestScoped
    Optional<CorrelationIdSettingsConfig> provideCorrelationIdSettingsConfig(Loginapp loginapp) {
        return loginapp.getCorrelationIdSettingsConfig();
    }

    @Provides
    @RequestScoped
    @Exposed
    Optional<JwksService> provideJwksService(Loginapp loginapp, ConfigurationContext context) {
        // Only the presence of JWKS settings matters; the settings value itself is ignored, and
        // JwksProvider decides from the context whether a service exists.
        return loginapp.getJwksSettings().flatMap(s -> JwksProvider.getInstance(context));
    }

    @Provides
    @RequestScoped
    @Exposed
    Optional<JwksLoginappConfig> provideJwksService(Loginapp loginapp) {
        // This overload shares the method name above; Guice keys on the return type, so the two
        // providers do not clash.
        return loginapp.getJwksSettings();
    }

    @Override
    protected void configure() {
        // One shared executor instance from getInstance is bound and exposed; it is not request
        // scoped.
        bind(AsynchronousExecutor.class).toInstance(AsynchronousExecutorImpl.getInstance());
        expose(AsynchronousExecutor.class);
    }

}
