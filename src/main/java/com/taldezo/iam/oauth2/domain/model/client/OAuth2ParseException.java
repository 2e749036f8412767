package com.taldezo.iam.oauth2.domain.model.client;

/**
 * An exception class for handling parse errors.
 */
public final class OAuth2ParseException extends Exception {

	/**
	 * Constructor.
	 * @param message the exception message
	 * @param cause the cause of the exception
	 */
	public OAuth2ParseException(String message, Throwable cause) {
		// This is a checked exception, so callers must catch or declare it.
		super(message, cause);
	}
}
