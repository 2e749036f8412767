package com.taldezo.iam.common.infrastructure.restclient;

import java.util.function.Consumer;
import java.util.function.Function;

/**
 * Implementations must reuse client instances (instead of creating a new client with every request) to have support for
 * e.g. reuse of TCP connections or other cheap resources.
 */
public interface RestClient {

	/**
	 * @deprecated Use {@link #read(RestRequest, Function)} or {@link #send(RestRequest, Consumer)}
	 */
	@Deprecated(since = "7.5", forRemoval = true)
	RestResponse issueRequest(RestRequest request) throws RestClientException;

	/**
	 * Use for read requests
	 */
	<T> T read(RestRequest request, Function<RestResponse, T> responseHandler) throws RestClientException;

	/**
	 * Use for write/non-read requests
	 */
	void send(RestRequest request, Consumer<RestResponse> responseHandler) throws RestClientException;
}
