/*
 * Adapts a servlet request to the OAuth2HttpRequest view by delegating to the wrapped request,
 * except for the request URI, which comes from the external URI info. Absent single values become
 * an empty Optional, and parameter values that are absent become an empty list.
 */
package com.taldezo.iam.oauth2.infrastructure.request;

import com.taldezo.iam.base.api.infrastructure.uri.ExternalUriInfo;
import com.taldezo.iam.oauth2.api.domain.model.http.OAuth2HttpRequest;

import jakarta.servlet.http.HttpServletRequest;

import java.net.URI;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Optional;

/**
 * Exposes a servlet request as {@link OAuth2HttpRequest}, using the external URI info for the request URI.
 */
public class OAuth2HttpServletRequestWrapper implements OAuth2HttpRequest {

	private final HttpServletRequest request;
	private final ExternalUriInfo externalUriInfo;

	public OAuth2HttpServletRequestWrapper(HttpServletRequest request, ExternalUriInfo externalUriInfo) {
		this.request = request;
		this.externalUriInfo = externalUriInfo;
	}

	@Override
	public Method getMethod() {
		return Method.valueOf(request.getMethod());
	}

	@Override
	public URI getRequestUri() {
		return externalUriInfo.getRequestUri();
	}

	@Override
	public Collection<String> getParameterNames() {
		return Collections.list(request.getParameterNames());
	}

	@Override
	public Optional<String> getParameter(String name) {
		return Optional.ofNullable(request.getParameter(name));
	}

	@Override
	public Collection<String> getParameters(String name) {
		// getParameterValues yields null when the parameter is absent, and that case is turned
		// into an empty list. So {"scope": ["a","b"]} gives ["a","b"] and a missing name gives []
		// instead of null.
		return Optional.ofNullable(request.getParameterValues(name)).map(array -> Arrays.stream(array).toList())
				.orElse(Collections.emptyList());
	}

	@Override
	public Collection<String> getHeaderNames() {
		return Collections.list(request.getHeaderNames());
	}

	@Override
	public Optional<String> getHeader(String name) {
		return Optional.ofNullable(request.getHeader(name));
	}

	@Override
	public Collection<String> getHeaders(String name) {
		// Collections.list drains the header enumeration into a new list, so every value sent for
		// a repeated header is kept in order.
		return Collections.list(request.getHeaders(name));
	}
}
