/*
 * Answers questions about the current HTTP request (client IP, URL, request id and mTLS client
 * certificate) by delegating each one to an optional extractor. Each getter resolves its extractor
 * through a `Provider` at call time, not at construction, so the extractor in effect for the
 * current call is the one used. A getter returns empty in two cases: no extractor is bound, or the
 * extractor finds no value. The class holds only the four providers and keeps no other state.
 */
package com.taldezo.iam.common.application.service.request;

import com.taldezo.iam.common.domain.model.gateway.HttpRequestClientIpExtractor;
import com.taldezo.iam.common.domain.model.gateway.HttpRequestIdExtractor;
import com.taldezo.iam.common.domain.model.gateway.HttpRequestMtlsClientCertificateExtractor;
import com.taldezo.iam.common.domain.model.gateway.HttpRequestUrlExtractor;
import com.taldezo.iam.common.domain.model.request.ClientIp;
import com.taldezo.iam.common.domain.model.request.ClientTlsCertificate;
import com.taldezo.iam.common.domain.model.request.RequestId;
import com.taldezo.iam.common.domain.model.request.RequestUrl;
import com.taldezo.iam.common.domain.service.request.HttpHeaderRequestInformationService;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import java.util.Optional;

public final class HttpHeaderRequestInformationServiceImpl implements HttpHeaderRequestInformationService {

	/**
	 * Each provider yields an `Optional`, so a missing extractor is a normal case rather than an
	 * injection error.
	 */
	private final Provider<Optional<HttpRequestClientIpExtractor>> clientIpExtractor;
	private final Provider<Optional<HttpRequestIdExtractor>> requestIdExtractor;
	private final Provider<Optional<HttpRequestUrlExtractor>> requestUrlExtractor;
	private final Provider<Optional<HttpRequestMtlsClientCertificateExtractor>> requestMtlsClientCertExtractor;

	@Inject
	public HttpHeaderRequestInformationServiceImpl(
			Provider<Optional<HttpRequestClientIpExtractor>> clientIpExtractor,
			Provider<Optional<HttpRequestIdExtractor>> requestIdExtractor,
			Provider<Optional<HttpRequestUrlExtractor>> requestUrlExtractor,
			Provider<Optional<HttpRequestMtlsClientCertificateExtractor>> requestMtlsClientCertExtractor) {
		this.clientIpExtractor = clientIpExtractor;
		this.requestIdExtractor = requestIdExtractor;
		this.requestUrlExtractor = requestUrlExtractor;
		this.requestMtlsClientCertExtractor = requestMtlsClientCertExtractor;
	}

	@Override
	public Optional<ClientIp> getClientIp() {
		// `flatMap` collapses the two levels of absence, a missing extractor and a missing value,
		// into a single empty result. The other three getters follow the same pattern.
		return clientIpExtractor.get().flatMap(HttpRequestClientIpExtractor::getClientIp);
	}

	@Override
	public Optional<RequestUrl> getRequestUrl() {
		return requestUrlExtractor.get().flatMap(HttpRequestUrlExtractor::getRequestUrl);
	}

	@Override
	public Optional<RequestId> getRequestId() {
		return requestIdExtractor.get().flatMap(HttpRequestIdExtractor::getRequestId);
	}

	@Override
	public Optional<ClientTlsCertificate> getMtlsClientCertificate() {
		return requestMtlsClientCertExtractor.get().flatMap(HttpRequestMtlsClientCertificateExtractor::getMtlsClientCertificate);
	}

}
