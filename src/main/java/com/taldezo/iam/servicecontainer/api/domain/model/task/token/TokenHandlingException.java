/*
 * Checked exception that only wraps an underlying cause.
 */
package com.taldezo.iam.servicecontainer.api.domain.model.task.token;

public final class TokenHandlingException extends Exception {
	/**
	 * Throwable derives the message from the cause, or null if none.
	 */
	public TokenHandlingException(Throwable cause) {
		super(cause);
	}
}
