/*
 * Unchecked exception with the usual three constructors, plus a static assertion helper that turns
 * a broken internal condition into this exception.
 */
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

	/**
	 * Fails when a condition that the program itself guarantees does not hold.
	 */
	public static void checkTrue(final boolean condition, final String message) throws FailureException {
		// The message argument is evaluated even when the check passes, so callers should pass a
		// ready string rather than build an expensive one.
		if (!condition) {
			throw new FailureException(message);
		}
	}
}
