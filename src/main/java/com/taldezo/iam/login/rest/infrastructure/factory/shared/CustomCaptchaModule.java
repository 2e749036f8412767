/*
 * Turns a custom CAPTCHA configuration into injectable objects: the site and secret key pair, the
 * CAPTCHA type and a validation service. To build the validation service, the configured service
 * URL is split into a server root and a path. A dedicated REST client is built for the root, and
 * the path is passed to the service. The providers are unscoped, so a new REST client is built
 * each time the validation service is injected.
 */
package com.taldezo.iam.login.rest.infrastructure.factory.shared;

import com.taldezo.iam.base.api.infrastructure.plugin.ModuleForConfig;
import com.taldezo.iam.common.application.configuration.restclient.NoRetryPolicyConfig;
import com.taldezo.iam.common.infrastructure.restclient.JerseyRestClient;
import com.taldezo.iam.common.infrastructure.restclient.RequestEntityProcessing;
import com.taldezo.iam.common.infrastructure.restclient.RestClientProxySettings;
import com.taldezo.iam.flow.shared.application.configuration.captcha.CustomCaptchaConfig;
import com.taldezo.iam.flow.shared.domain.model.captcha.CaptchaCredentials;
import com.taldezo.iam.flow.shared.domain.model.captcha.CustomCaptchaType;
import com.taldezo.iam.flow.shared.domain.service.captcha.CaptchaValidationService;
import com.taldezo.iam.login.infrastructure.captcha.CaptchaValidationServiceImpl;
import com.taldezo.iam.plugin.framework.application.service.builder.plugin.PluginPropertyBuilderInitializer;
import com.google.inject.Exposed;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;

import java.net.URI;
import java.time.Duration;
import java.util.List;

@ModuleForConfig(CustomCaptchaConfig.class)
public final class CustomCaptchaModule extends PrivateModule
{
    @Provides
    @Exposed
    CaptchaCredentials credentialsProvider(CustomCaptchaConfig customCaptchaConfig)
    {
        return new CaptchaCredentials(customCaptchaConfig.getSiteKey(),
            customCaptchaConfig.getSecretKey());
    }

    @Provides
    @Exposed
    CustomCaptchaType provideCaptchaEnforcement(CustomCaptchaConfig customCaptchaConfig)
    {
        return new CustomCaptchaType(customCaptchaConfig.getType());
    }

    private static JerseyRestClient restClient(CustomCaptchaConfig customCaptchaConfig,
        URI uriWithoutPath)
    {
        // The client targets exactly one server, uses the no-retry policy, sends request bodies
        // chunked, applies a 20-second timeout and pools up to 200 connections.
        return JerseyRestClient.builder()
            .serverUrls(List.of(uriWithoutPath.toASCIIString()))
            .retryPolicy(PluginPropertyBuilderInitializer.builder(NoRetryPolicyConfig.NoRetryPolicyConfigBuilder.class).build())
            .requestEntityProcessing(RequestEntityProcessing.CHUNKED)
            .proxySettings(customCaptchaConfig.getProxyUri() == null ? null : new RestClientProxySettings(
                URI.create(customCaptchaConfig.getProxyUri()),
                customCaptchaConfig.getProxyLoginUser(),
                customCaptchaConfig.getProxyLoginPassword()
            ))
            .timeout(Duration.ofSeconds(20))
            .connectionPoolMaxSize(200)
            .build();
    }

    @Exposed
    @Provides
    CaptchaValidationService provideCaptchaValidationService(CustomCaptchaConfig customCaptchaConfig)
    {
        // URI.create throws IllegalArgumentException for a malformed URL and NullPointerException
        // for a null one, so a bad configuration fails the injection.
        URI uri = URI.create(customCaptchaConfig.getCaptchaServiceUrl());
        // Resolving "/" keeps only scheme, host and port. For a URL whose path is /api/verify, the
        // client's server URL ends at the host followed by "/", and /api/verify goes to the
        // service.
        URI uriWithoutPath = uri.resolve("/");
        // getPath returns the decoded path without query or fragment, so any query string in the
        // configured URL reaches neither the client nor the service.
        return new CaptchaValidationServiceImpl(restClient(customCaptchaConfig, uriWithoutPath), uri.getPath());
    }

    @Override
    protected void configure()
    {

    }
}
