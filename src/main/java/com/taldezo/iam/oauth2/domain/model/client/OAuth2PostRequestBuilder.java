/*
 * Builds an HTTP POST request whose parameters travel as a form-encoded body, while the URI
 * carries only the base address.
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
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.stream.Collectors;

/**
 * {@link OAuth2RequestBuilder} providing a POST HTTP request.
 */
public class OAuth2PostRequestBuilder implements OAuth2RequestBuilder {

	@Override
	public HttpRequest buildRequestWithParams(URI uri, List<HttpRequestParameter> params,
												 List<HttpRequestHeader> authHeaders) {

		// The body below is form-encoded, so the Content-Type header is set to match it on top of
		// the caller's headers.
		HttpRequestHeader contentType = HttpRequestHeader.httpRequestHeader("Content-Type", APPLICATION_FORM_URLENCODED);

		// Each parameter is URL-encoded, the results are joined with "&" and the string is turned
		// into UTF-8 bytes. An empty parameter list gives an empty body.
		HttpRequestBody httpRequestBody = HttpRequestBody
				.httpRequestBody(params.stream()
						.map(HttpRequestParameter::urlEncoded)
						.collect(Collectors.joining("&"))
						.getBytes(StandardCharsets.UTF_8));
		return HttpRequest.builder().uri(HttpRequestUri.httpRequestUri(uri.toString()))
				.method(HttpRequestMethod.POST)
				.body(httpRequestBody)
				.headers(HttpRequestHeaders.httpRequestHeaders(authHeaders).withSetHeader(contentType))
				.build();
	}
}
