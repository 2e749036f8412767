/*
 * Reads a request ID from the configured HTTP header of the current request and accepts it only if
 * RequestId.isValidRequestId approves it. A missing header gives empty, and an invalid one is
 * logged as a warning and also gives empty, so a malformed client value never becomes a RequestId.
 */
package com.taldezo.iam.common.infrastructure.request;

import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.common.application.configuration.gateway.extractor.RequestIdExtractorConfig;
import com.taldezo.iam.common.domain.model.gateway.HttpRequestIdExtractor;
import com.taldezo.iam.common.domain.model.request.RequestId;
import com.taldezo.iam.elog.api.EDefaultLogType;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;

import jakarta.inject.Inject;
import jakarta.inject.Provider;
import jakarta.servlet.http.HttpServletRequest;

import java.util.Optional;

@LogicForConfig(RequestIdExtractorConfig.class)
public final class HttpRequestIdExtractorImpl implements HttpRequestIdExtractor {

	private static final ELogger LOG = ELoggerFactory.getLogger(HttpRequestIdExtractorImpl.class);
	private final RequestIdExtractorConfig config;
	private final Provider<HttpServletRequest> request;

	@Inject
	public HttpRequestIdExtractorImpl(RequestIdExtractorConfig config, Provider<HttpServletRequest> request) {
		this.request = request;
		this.config = config;
	}

	@Override
	public Optional<RequestId> getRequestId() {
		// getHeader returns only the first value when the header occurs more than once.
		return Optional.ofNullable(request.get().getHeader(config.getHttpHeaderName()))
				.filter(HttpRequestIdExtractorImpl::validateRequestID)
				.map(RequestId::new);
	}

	private static boolean validateRequestID(String requestId) {
		if (!RequestId.isValidRequestId(requestId)) {
			LOG.warn(EDefaultLogType.GENERIC_LOG_TYPE, "Invalid request id in header; ignoring");
			return false;
		}
		return true;
	}
}
