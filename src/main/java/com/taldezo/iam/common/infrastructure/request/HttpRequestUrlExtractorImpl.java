/*
 * Builds the request URL from a configured HTTP header. A value that is missing or cannot be
 * parsed gives empty rather than an error. This differs from the Airlock cookie service, which
 * throws ViolationException.
 */
package com.taldezo.iam.common.infrastructure.request;

import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.base.misc.log.LogUtil;
import com.taldezo.iam.common.application.configuration.gateway.extractor.RequestUrlExtractorConfig;
import com.taldezo.iam.common.domain.model.gateway.HttpRequestUrlExtractor;
import com.taldezo.iam.common.domain.model.request.RequestUrl;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;

import jakarta.inject.Inject;
import jakarta.inject.Provider;
import jakarta.servlet.http.HttpServletRequest;

import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.util.Optional;

@LogicForConfig(RequestUrlExtractorConfig.class)
public final class HttpRequestUrlExtractorImpl implements HttpRequestUrlExtractor {

	private static final ELogger LOG = ELoggerFactory.getLogger(HttpRequestUrlExtractorImpl.class);
	private final RequestUrlExtractorConfig config;
	private final Provider<HttpServletRequest> request;

	@Inject
	public HttpRequestUrlExtractorImpl(RequestUrlExtractorConfig config, Provider<HttpServletRequest> request) {
		this.request = request;
		this.config = config;
	}

	@Override
	public Optional<RequestUrl> getRequestUrl() {
		// The header name is read once, so the lookup and the debug message refer to the same
		// header.
		String headerName = config.getHttpHeaderName();
		return Optional.ofNullable(request.get().getHeader(headerName))
				.map(String::trim)
				.flatMap(value -> {
					try {
						return Optional.of(new RequestUrl(value));
					} catch (URISyntaxException | MalformedURLException e) {
						// Only the value is log-safely quoted. Parse failures are logged at debug
						// level alone.
						LOG.debug(String.format("Failed to parse URL %s from header %s", LogUtil.logSafeQuote(value), headerName));
						return Optional.empty();
					}
				});
	}
}
