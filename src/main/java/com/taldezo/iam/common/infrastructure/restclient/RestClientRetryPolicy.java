package com.taldezo.iam.common.infrastructure.restclient;

import jakarta.ws.rs.ProcessingException;
import jakarta.ws.rs.core.Response;

/**
 * Returning true makes the client fail over to the next server URL.
 */
public interface RestClientRetryPolicy {

	/**
	 * @param response
	 *            A response received from the request.
	 */
	boolean retryRequestWithResponse(Response response);

	/**
	 * If this returns false, the exception is reported without trying other URLs.
	 */
	boolean retryRequestWithProcessingException(ProcessingException exception);
}
