/*
 * Unchecked exception with the usual message, cause, and message-plus-cause constructors. It adds
 * no state of its own.
 */
package com.taldezo.iam.base.api.domain.model.exception;

/**
 * Unchecked; no entity with the requested identity exists.
 */
public class EntityNotFoundException extends RuntimeException {

	public EntityNotFoundException(final String message) {
		super(message);
	}

	public EntityNotFoundException(final Throwable cause) {
		super(cause);
	}

	public EntityNotFoundException(final String message, final Throwable cause) {
		super(message, cause);
	}
}
