/*
 * Builds the hCaptcha verification pieces from HCaptchaConfig: the site and secret key pair as
 * CaptchaCredentials, and a CaptchaValidationService that calls the /siteverify path through its
 * own REST client. Neither provider method is scoped, and validationService calls restClient
 * directly. A new client is therefore built from the config each time the service is provisioned.
 */
package com.taldezo.iam.login.rest.infrastructure.factory.shared;

import com.taldezo.iam.base.api.infrastructure.plugin.ModuleForConfig;
import com.taldezo.iam.common.application.configuration.restclient.NoRetryPolicyConfig;
import com.taldezo.iam.common.infrastructure.restclient.JerseyRestClient;
import com.taldezo.iam.common.infrastructure.restclient.RequestEntityProcessing;
import com.taldezo.iam.common.infrastructure.restclient.RestClientProxySettings;
import com.taldezo.iam.flow.shared.application.configuration.captcha.HCaptchaConfig;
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

/**
 * Prepares a {@link CaptchaValidationService} with the default hCaptcha settings.
 */
@ModuleForConfig(HCaptchaConfig.class)
public class HCaptchaModule extends PrivateModule  {

	@Provides
	@Exposed
	CaptchaCredentials credentialsProvider(HCaptchaConfig config) {
		// Both keys are taken as they are from the config, in site-then-secret order.
		return new CaptchaCredentials(config.getSiteKey(), config.getSecretKey());
	}

	/**
	 * Fixed client settings: one server, no retries, chunked request bodies, a 20-second timeout
	 * and up to 200 pooled connections. Proxy settings are built only when a proxy URI is
	 * configured, and only then are the proxy user and password read. Otherwise null is passed. A
	 * malformed proxy URI makes URI.create throw IllegalArgumentException while the client is
	 * being built.
	 */
	private static JerseyRestClient restClient(HCaptchaConfig config) {
		return JerseyRestClient.builder()
				.serverUrls(List.of("https://hcaptcha.com"))
				.retryPolicy(PluginPropertyBuilderInitializer.builder(NoRetryPolicyConfig.NoRetryPolicyConfigBuilder.class).build())
				.requestEntityProcessing(RequestEntityProcessing.CHUNKED)
				.proxySettings(config.getProxyUri() == null ? null : new RestClientProxySettings(URI.create(config.getProxyUri()), config.getProxyLoginUser(), config.getProxyLoginPassword()))
				.timeout(Duration.ofSeconds(20))
				.connectionPoolMaxSize(200)
				.build();
	}

	@Exposed
	@Provides
	CaptchaValidationService validationService(HCaptchaConfig config) {
		// The path is relative to the single server URL the client was given.
		return new CaptchaValidationServiceImpl(restClient(config), "/siteverify");
	}

	@Override
	protected void configure() {
	}
}
