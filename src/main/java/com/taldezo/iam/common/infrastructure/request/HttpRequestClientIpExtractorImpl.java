/*
 * Finds the client IP from a configured HTTP header, for example one set by a proxy. The config
 * also decides whether private addresses are skipped in favour of the first public one.
 */
package com.taldezo.iam.common.infrastructure.request;

import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.common.application.configuration.gateway.extractor.ClientIpExtractorConfig;
import com.taldezo.iam.common.domain.model.gateway.HttpRequestClientIpExtractor;
import com.taldezo.iam.common.domain.model.request.ClientIp;
import com.taldezo.iam.common.domain.service.request.extractor.ClientIpExtractorUtil;

import jakarta.inject.Inject;
import jakarta.inject.Provider;
import jakarta.servlet.http.HttpServletRequest;

import java.util.Collections;
import java.util.Optional;
import java.util.stream.Collectors;

@LogicForConfig(ClientIpExtractorConfig.class)
public final class HttpRequestClientIpExtractorImpl implements HttpRequestClientIpExtractor {

	private final ClientIpExtractorConfig config;
	private final Provider<HttpServletRequest> request;

	@Inject
	public HttpRequestClientIpExtractorImpl(ClientIpExtractorConfig config, Provider<HttpServletRequest> request) {
		this.config = config;
		this.request = request;
	}

	@Override
	public Optional<ClientIp> getClientIp() {
		String collectedHeaderValues = Collections
			.list(request.get().getHeaders(config.getHttpHeaderName()))
			.stream()
			.map(String::trim)
			.collect(Collectors.joining(", "));
		if (config.isIgnorePrivateIpAddresses()) {
			return ClientIpExtractorUtil.parseFirstPublicIpOfCommaSeparatedValue(collectedHeaderValues);
		} else {
			return ClientIpExtractorUtil.parseFirstIpOfCommaSeparatedValue(collectedHeaderValues);
		}
	}
}
