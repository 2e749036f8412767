/*
 * Builds an HTTP GET request for an OAuth2 endpoint and places the parameters on the request URI
 * instead of in a body.
 */
package com.taldezo.iam.oauth2.domain.model.client;

import com.taldezo.iam.core.domain.model.http.HttpRequest;
import com.taldezo.iam.core.domain.model.http.HttpRequestBody;
import com.taldezo.iam.core.domain.model.http.HttpRequestHeader;
import com.taldezo.iam.core.domain.model.http.HttpRequestHeaders;
import com.taldezo.iam.core.domain.model.http.HttpRequestMethod;
import com.taldezo.iam.core.domain.model.http.HttpRequestParameter;
import com.taldezo.iam.core.domain.model.http.HttpRequestUri;

import java.net.URI;
import java.util.List;

/**
 * HTTP GET-based implementation of {@link OAuth2RequestBuilder}.
 */
public final class OAuth2GetRequestBuilder implements OAuth2RequestBuilder {

	@Override
	public HttpRequest buildRequestWithParams(URI uri, List<HttpRequestParameter> params,
												 List<HttpRequestHeader> headers) {
		// The parameters are joined to the base address in the request URI. The body is an empty
		// byte array, and the caller's headers are used unchanged.
		return HttpRequest.builder()
				.uri(HttpRequestUri.httpRequestUri(uri.toString(), params.toArray(HttpRequestParameter[]::new)))
				.method(HttpRequestMethod.GET)
				.body(HttpRequestBody.httpRequestBody(new byte[0]))
				.headers(HttpRequestHeaders.httpRequestHeaders(headers))
				.build();
	}
}
