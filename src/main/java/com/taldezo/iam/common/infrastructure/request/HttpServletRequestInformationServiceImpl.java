/*
 * Supplies request information straight from the servlet container, with no gateway in front. The
 * client IP comes from the remote address, the URL from the request URL, and the certificate from
 * the TLS connection through CertUtils. Request and session IDs have no source here and are always
 * empty.
 */
package com.taldezo.iam.common.infrastructure.request;

import com.taldezo.iam.common.domain.model.request.ClientIp;
import com.taldezo.iam.common.domain.model.request.ClientTlsCertificate;
import com.taldezo.iam.common.domain.model.request.RequestId;
import com.taldezo.iam.common.domain.model.request.RequestUrl;
import com.taldezo.iam.common.domain.model.session.SessionId;
import com.taldezo.iam.common.domain.service.request.HttpServletRequestInformationService;
import com.taldezo.iam.core.misc.util.crypto.CertUtils;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;

import jakarta.inject.Inject;
import jakarta.inject.Provider;
import jakarta.servlet.http.HttpServletRequest;

import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.util.Optional;

public class HttpServletRequestInformationServiceImpl implements HttpServletRequestInformationService {

	private static final ELogger LOG = ELoggerFactory.getLogger(HttpServletRequestInformationServiceImpl.class);

	private final Provider<HttpServletRequest> request;

	@Inject
	public HttpServletRequestInformationServiceImpl(Provider<HttpServletRequest> request) {
		this.request = request;
	}

	@Override
	public Optional<ClientIp> getClientIp() {
		// Always present: the IP is the remote address of the direct TCP peer, which is a proxy's
		// address if one sits in front.
		return Optional.of(new ClientIp(request.get().getRemoteAddr()));
	}

	@Override
	public Optional<RequestId> getRequestId() {
		return Optional.empty();
	}

	@Override
	public Optional<SessionId> getSessionId() {
		return Optional.empty();
	}

	@Override
	public Optional<RequestUrl> getRequestUrl() {
		try {
			// getRequestURL contains scheme, host, port and path but not the query string. A parse
			// failure is logged at debug level and gives empty.
			return Optional.of(new RequestUrl(request.get().getRequestURL().toString()));
		} catch (URISyntaxException | MalformedURLException e) {
			LOG.debug("Unable to get request url", e);
			return Optional.empty();
		}
	}

	@Override
	public Optional<ClientTlsCertificate> getMtlsClientCertificate() {
		// A null certificate from CertUtils gives empty. Otherwise the certificate is wrapped as
		// valid, with no invalid branch here.
		return Optional.ofNullable(CertUtils.extractClientCertificateFromRequest(request.get())).map(ClientTlsCertificate::validClientTlsCertificate);
	}

}
