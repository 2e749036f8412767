/*
 * Signals that an incoming single sign-on ticket could not be decrypted. It supplies the
 * decryption-failed caption and description, which the base class turns into an error view.
 */
package com.taldezo.iam.servicecontainer.app.infrastructure.webapp.model;

import com.taldezo.iam.servicecontainer.app.infrastructure.webapp.util.ErrorMessage;

public class DecryptionFailedException extends ServiceContainerException {
	/**
	 * Keeps the underlying decoding failure as the cause.
	 */
	public DecryptionFailedException(String message, Throwable throwable) {
		super(message, throwable);
	}

	public DecryptionFailedException(String message) {
		super(message);
	}

	@Override
	protected ErrorMessage.ErrorCaption getCaption() {
		return ErrorMessage.ErrorCaption.AUTHENTICATION_FAILED_DECRYPTION_FAILED;
	}

	@Override
	protected ErrorMessage.ErrorDescription getDescription() {
		return ErrorMessage.ErrorDescription.AUTHENTICATION_FAILED_DECRYPTION_FAILED;
	}
}
