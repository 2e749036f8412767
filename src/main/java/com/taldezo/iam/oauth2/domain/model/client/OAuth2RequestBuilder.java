package com.taldezo.iam.oauth2.domain.model.client;

import com.taldezo.iam.core.domain.model.http.HttpRequest;
import com.taldezo.iam.core.domain.model.http.HttpRequestHeader;
import com.taldezo.iam.core.domain.model.http.HttpRequestParameter;

import java.net.URI;
import java.util.List;

/**
 * Base interface of a class constructing an authorization request to be sent to an authorization server.
 */
public interface OAuth2RequestBuilder {

	/**
	 * Content type "application/x-www-form-urlencoded".
	 */
	String APPLICATION_FORM_URLENCODED = "application/x-www-form-urlencoded";

	/**
	 * Authorization request builder.
	 *
	 * @param uri the URI
	 * @param params the request parameters as a list
	 * @param headers the headers as a list
	 * @return an HTTP authentication request
	 */
	HttpRequest buildRequestWithParams(URI uri, List<HttpRequestParameter> params,
									   List<HttpRequestHeader> headers);

}
