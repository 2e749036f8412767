package com.taldezo.iam.flow.shared.api.domain.model.message;

/**
 * Exception thrown on failure to prepare a message for secondary authentication via the Airlock 2FA app.
 */
public final class Airlock2FAMessageProviderException extends Exception {

	private Airlock2FAMessageProviderException(String message) {
		super(message);
	}

	/**
	 * The constructor is private, so this factory is the only way to create one; the description
	 * becomes the exception message.
	 */
	public static Airlock2FAMessageProviderException airlock2faMessageProviderException(String description) {
		return new Airlock2FAMessageProviderException(description);
	}

}
