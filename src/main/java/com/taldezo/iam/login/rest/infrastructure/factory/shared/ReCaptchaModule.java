/*
 * Builds the reCAPTCHA pieces from ReCaptchaConfig: the site key and secret key pair, and a
 * validation service that calls the siteverify path through its own REST client. The client is
 * created inside the service provider and is not bound itself. Because the provider is unscoped,
 * each injection of CaptchaValidationService gets a fresh client.
 */
package com.taldezo.iam.login.rest.infrastructure.factory.shared;

import com.taldezo.iam.base.api.infrastructure.plugin.ModuleForConfig;
import com.taldezo.iam.common.application.configuration.restclient.NoRetryPolicyConfig;
import com.taldezo.iam.common.infrastructure.restclient.JerseyRestClient;
import com.taldezo.iam.common.infrastructure.restclient.RequestEntityProcessing;
import com.taldezo.iam.common.infrastructure.restclient.RestClientProxySettings;
import com.taldezo.iam.flow.shared.application.configuration.captcha.ReCaptchaConfig;
import com.taldezo.iam.flow.shared.domain.model.captcha.CaptchaCredentials;
import com.taldezo.iam.flow.shared.domain.service.captcha.CaptchaValidationService;
import com.taldezo.iam.login.infrastructure.captcha.CaptchaValidationServiceImpl;
import com.taldezo.iam.plugin.framework.application.service.builder.plugin.PluginPropertyBuilderInitializer;
import com.google.inject.Exposed;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;

import java.net.URI;
import java.time.Duration;
import java.util.List;

@ModuleForConfig(ReCaptchaConfig.class)
public final class ReCaptchaModule extends PrivateModule {

    @Override
    protected void configure() {
    }

    @Provides
    @Exposed
    CaptchaCredentials credentialsProvider(final ReCaptchaConfig config) {
        // Both keys are passed in unchanged, and the pair is rebuilt on every injection.
        return new CaptchaCredentials(config.getSiteKey(), config.getSecretKey());
    }

    @Exposed
    @Provides
    CaptchaValidationService provideCaptchaValidationService(final ReCaptchaConfig config) {
        // The path is relative to the single server URL that restClient sets.
        return new CaptchaValidationServiceImpl(restClient(config), "/recaptcha/api/siteverify");
    }

    private static JerseyRestClient restClient(final ReCaptchaConfig config) {
        // Apart from the proxy, none of these client settings come from config. With no retries, a
        // failed verification call is not repeated, and each call waits at most 20 seconds.
        return JerseyRestClient.builder()
            .serverUrls(List.of("https://www.google.com"))
            .retryPolicy(PluginPropertyBuilderInitializer.builder(NoRetryPolicyConfig.NoRetryPolicyConfigBuilder.class).build())
            .requestEntityProcessing(RequestEntityProcessing.CHUNKED)
            .proxySettings(config.getProxyUri() == null ?
                null :
                new RestClientProxySettings(
                    URI.create(config.getProxyUri()),
                    config.getProxyLoginUser(),
                    config.getProxyLoginPassword()))
            .timeout(Duration.ofSeconds(20L))
            .connectionPoolMaxSize(200)
            .build();
    }
}
