/*
 * For ParameterBasedTargetUriConfig, provides three things: an optional target URI read from a
 * query parameter of the current request, a default RedirectTarget from the config, and a
 * TransformationProcessor<URI> built from the configured transformers. The optional target is
 * computed from the injected HttpServletRequest, so it depends on the request being served. An
 * unparseable value gives an empty result, so callers fall back to the default.
 */
package com.taldezo.iam.login.rest.infrastructure.factory.shared;

import com.taldezo.iam.base.api.infrastructure.plugin.ModuleForConfig;
import com.taldezo.iam.base.api.infrastructure.plugin.PluginConfigToLogic;
import com.taldezo.iam.base.misc.log.LogUtil;
import com.taldezo.iam.common.api.domain.model.location.transform.URITransformer;
import com.taldezo.iam.common.domain.model.transform.TransformationProcessor;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.flow.ui.infrastructure.service.RedirectTarget;
import com.taldezo.iam.login.domain.model.location.extract.QueryParameterURIValueExtractor;
import com.taldezo.iam.login.rest.application.configuration.ParameterBasedTargetUriConfig;
import com.taldezo.iam.login.rest.infrastructure.service.ValidTargetUriFromParameter;
import com.google.inject.Exposed;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;

import jakarta.servlet.http.HttpServletRequest;

import java.net.URI;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

@ModuleForConfig(ParameterBasedTargetUriConfig.class)
public final class ParameterBasedTargetUriModule extends PrivateModule {

	/**
	 * Used only to report request URIs that fail to parse.
	 */
	private static final ELogger LOG = ELoggerFactory.getLogger(ParameterBasedTargetUriModule.class);

	@Provides
	@Exposed
	Optional<ValidTargetUriFromParameter> provideValidTargetUriFromParameter(
			HttpServletRequest request,
			ParameterBasedTargetUriConfig config,
			PluginConfigToLogic toLogic) {
		QueryParameterURIValueExtractor extractor = toLogic.getLogic(config.getQueryParameterUriExtractor());
		String query = request.getQueryString();
		// Rebuilds the full requested URI from the request URL plus "?" and the raw query string
		// when one exists. For example, a URL ending in /login with query goto=x becomes
		// .../login?goto=x, and with no query the URL stays as is.
		String requestedUri = request.getRequestURL() + (query != null ? "?" + query : "");
		try {
			// IllegalArgumentException can come from parsing the rebuilt request URI, from the
			// extractor, or from parsing the extracted value. Each of these, like an extractor
			// returning empty, ends in Optional.empty().
			return extractor.extractFrom(URI.create(requestedUri)).map(URI::create).map(ValidTargetUriFromParameter::new);
		} catch (IllegalArgumentException exception) {
			// The request URI contains request-controlled text, so it is passed through
			// LogUtil.logSafeQuote before logging. The whole request URI is logged even when only
			// the extracted value failed to parse.
			LOG.info("URI " + LogUtil.logSafeQuote(requestedUri) + " is not a valid URI. Using the default target as fallback.");
			return Optional.empty();
		}
	}

	@Provides
	@Exposed
	RedirectTarget provideRedirectType(
			ParameterBasedTargetUriConfig config,
			PluginConfigToLogic toLogic) {
		// The default target is plugin logic from the config, independent of the current request.
		return toLogic.getLogic(config.getDefaultTargetUri());
	}

	@Provides
	@Exposed
	TransformationProcessor<URI> provideTransformationProcessor(
			ParameterBasedTargetUriConfig config,
			PluginConfigToLogic configToLogic) {
		return new TransformationProcessor<>(getURITransformers(config, configToLogic));
	}

	private static List<URITransformer> getURITransformers(
			ParameterBasedTargetUriConfig config,
			PluginConfigToLogic configToLogic) {
		// Keeps the configured order; an empty list gives the processor no transformers.
		return config.getUriTransformers()
				.stream()
				.map(c -> configToLogic.<URITransformer>getLogic(c))
				.collect(Collectors.toList());
	}

	@Override
	protected void configure() {
	}

}
