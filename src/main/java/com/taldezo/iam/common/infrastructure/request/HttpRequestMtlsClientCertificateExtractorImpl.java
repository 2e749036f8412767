/*
 * Extracts an mTLS client certificate that an upstream component forwarded in a configured HTTP
 * header. The header value is read from the current request, trimmed, and decoded by whichever
 * ClientCertificateExtractionFormat the strategy provider supplies. A missing header gives empty.
 * Any other result, valid or invalid, is produced by that format's extractCertificate, not by this
 * class.
 */
package com.taldezo.iam.common.infrastructure.request;

import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.base.misc.log.LogUtil;
import com.taldezo.iam.common.application.configuration.gateway.extractor.RequestMtlsClientCertificateExtractorConfig;
import com.taldezo.iam.common.domain.model.gateway.ClientCertificateExtractionFormat;
import com.taldezo.iam.common.domain.model.gateway.HttpRequestMtlsClientCertificateExtractor;
import com.taldezo.iam.common.domain.model.request.ClientTlsCertificate;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;

import jakarta.inject.Inject;
import jakarta.inject.Provider;
import jakarta.servlet.http.HttpServletRequest;

import java.util.Optional;

@LogicForConfig(RequestMtlsClientCertificateExtractorConfig.class)
public final class HttpRequestMtlsClientCertificateExtractorImpl implements HttpRequestMtlsClientCertificateExtractor {

	private static final ELogger LOG = ELoggerFactory.getLogger(HttpRequestMtlsClientCertificateExtractorImpl.class);

	private final RequestMtlsClientCertificateExtractorConfig config;
	private final Provider<HttpServletRequest> request;
	/**
	 * Resolved lazily through the provider at extraction time, and only when the header is
	 * present.
	 */
	private final Provider<ClientCertificateExtractionFormat> clientCertificateExtractionStrategy;

	@Inject
	public HttpRequestMtlsClientCertificateExtractorImpl(
			RequestMtlsClientCertificateExtractorConfig config,
			Provider<HttpServletRequest> request,
			Provider<ClientCertificateExtractionFormat> clientCertificateExtractionStrategy) {
		this.request = request;
		this.config = config;
		this.clientCertificateExtractionStrategy = clientCertificateExtractionStrategy;
	}

	@Override
	public Optional<ClientTlsCertificate> getMtlsClientCertificate() {
		// The header name is logged before the lookup, so the debug log shows the attempt even
		// when no certificate follows.
		LOG.debug(String.format("Trying to extract mTLS client certificate from HTTP request header %s.", LogUtil.quote(config.getHttpHeaderName())));
		return Optional.ofNullable(request.get().getHeader(config.getHttpHeaderName()))
				.map(String::trim)
				.map(headerValue -> clientCertificateExtractionStrategy.get().extractCertificate(headerValue));
	}
}
