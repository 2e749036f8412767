/*
 * Unchecked exception with the usual message, cause, and message-plus-cause constructors. It adds
 * no state of its own.
 */
package com.taldezo.iam.base.api.domain.model.exception;

/**
 * Unchecked; an entity with the same identity exists already.
 */
public class EntityNotUniqueException extends RuntimeException {

	public EntityNotUniqueException(final String message) {
		super(message);
	}

	public EntityNotUniqueException(final Throwable cause) {
		super(cause);
	}

	public EntityNotUniqueException(final String message, final Throwable cause) {
		super(message, cause);
	}
}
