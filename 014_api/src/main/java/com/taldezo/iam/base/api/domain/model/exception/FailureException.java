package com.taldezo.iam.base.api.domain.model.exception;

/**
 * Unchecked; a failure that the caller cannot mend, such as a broken back end.
 */
public class FailureException extends RuntimeException {

	public FailureException(final String message) {
		super(message);
	}

	public FailureException(final Throwable cause) {
		super(cause);
	}

	public FailureException(final String message, final Throwable cause) {
		super(message, cause);
	}
}
