/*
 * Writes a target URI into an HTTP response header, either under a configured header name or under
 * the default X-Forward-URL, as the URIPropagation logic bound to HeaderURIPropagationConfig.
 */
package com.taldezo.iam.login.infrastructure.location.propagate;

import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.login.api.domain.model.location.propagate.URIPropagation;
import com.taldezo.iam.login.application.configuration.location.propagate.HeaderURIPropagationConfig;

import jakarta.inject.Inject;
import jakarta.servlet.http.HttpServletResponse;

import java.net.URI;

@LogicForConfig(HeaderURIPropagationConfig.class)
public final class HeaderURIPropagation implements URIPropagation {

	public static final String DEFAULT_FORWARD_URL_HEADER_NAME = "X-Forward-URL";

	private final String  headerName;
	private final HttpServletResponse response;

	@Inject
	public HeaderURIPropagation(final String headerName, final HttpServletResponse response) {
		this.headerName = headerName;
		this.response = response;
	}

	public static HeaderURIPropagation defaultHeaderURIPropagation(
			final HttpServletResponse response) {
		return new HeaderURIPropagation(DEFAULT_FORWARD_URL_HEADER_NAME, response);
	}


	/**
	 * toASCIIString percent-encodes non-ASCII characters, and commas are encoded because HTTP uses
	 * a comma to separate list values of one header, so a raw comma would split the URI; addHeader
	 * appends, so a second call adds a second value.
	 */
	@Override
	public void propagate(final URI targetURI) {
		// Serialize the uri to String and replace "," with "%2C".
		response.addHeader(headerName, targetURI.toASCIIString().replace(",", "%2C"));
	}

}
