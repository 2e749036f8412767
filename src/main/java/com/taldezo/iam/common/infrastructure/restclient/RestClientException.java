/*
 * Failure type for REST client setup problems. As a FailureException subtype, it can be handled
 * with other failures.
 */
package com.taldezo.iam.common.infrastructure.restclient;

import com.taldezo.iam.base.api.domain.model.exception.FailureException;

/**
 * The REST client is set up wrongly or cannot be set up, e.g. no server URL, or a key or trust
 * store that cannot be loaded.
 */
public class RestClientException extends FailureException {

	public RestClientException(String message) {
		super(message);
	}

	/**
	 * Keeps the underlying cause of the setup failure.
	 */
	public RestClientException(String message, Throwable cause) {
		super(message, cause);
	}
}
