/*
 * Adapts the servlet request to the Request interface, so credential extraction can read query
 * parameters, headers, cookies and the client TLS certificate. Every method calls get() on its
 * provider when it runs, so each read uses the request the provider supplies at that moment.
 */
package com.taldezo.iam.common.infrastructure.filter.auth;

import com.taldezo.iam.common.api.domain.model.request.Request;
import com.taldezo.iam.common.domain.model.request.ClientTlsCertificate;
import com.taldezo.iam.core.misc.util.ServletUtils;

import jakarta.inject.Inject;
import jakarta.inject.Provider;
import jakarta.servlet.http.Cookie;
import jakarta.servlet.http.HttpServletRequest;

import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Optional;

public final class HttpServletRequestToRequestAdapter implements Request {

	private final Provider<HttpServletRequest> httpServletRequest;
	private final Provider<Optional<ClientTlsCertificate>> mTlsClientCert;

	@Inject
	public HttpServletRequestToRequestAdapter(final Provider<HttpServletRequest> httpServletRequest, final Provider<Optional<ClientTlsCertificate>> mTlsClientCert) {
		this.httpServletRequest = httpServletRequest;
		this.mTlsClientCert = mTlsClientCert;
	}

	@Override
	public Optional<String> extractQueryParameterValue(final String queryParameterName) {
		// Parses the raw query string and takes the first value parsed for the name. A missing
		// name yields an empty array through computeIfAbsent, so the result is empty rather than
		// an error.
		return Arrays.stream(ServletUtils.parseQueryString(httpServletRequest.get().getQueryString()).computeIfAbsent(queryParameterName, k -> new String[0])).findFirst();
	}

	@Override
	public Optional<String> extractHeaderValue(final String headerName) {
		// The servlet API returns null for an absent header, which becomes an empty Optional.
		return Optional.ofNullable(httpServletRequest.get().getHeader(headerName));
	}

	@Override
	public Optional<String> extractCookieValue(final String cookieName) {
		final Cookie[] cookies = httpServletRequest.get().getCookies();
		// the servlet container returns null if the request carries no cookies
		if (cookies == null) {
			return Optional.empty();
		}
		// Names must match exactly, including case. If several cookies share the name, the first
		// in the array wins.
		return Arrays.stream(cookies)
					 .filter(cookie -> cookie.getName().equals(cookieName))
					 .map(Cookie::getValue)
					 .findFirst();
	}

	@Override
	public Optional<X509Certificate> extractCertificate() {
		// Empty when no client certificate wrapper is provided, or when the wrapper holds no X509
		// certificate.
		return mTlsClientCert.get()
							 .flatMap(ClientTlsCertificate::getX509Certificate);
	}
}
