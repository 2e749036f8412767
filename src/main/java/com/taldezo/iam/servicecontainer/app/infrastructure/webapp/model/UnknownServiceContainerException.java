/*
 * Signals an authentication failure with no more specific class, such as a ticket lacking a
 * required value. It supplies the unknown-error caption and description for the error view that
 * the base class builds.
 */
package com.taldezo.iam.servicecontainer.app.infrastructure.webapp.model;

import com.taldezo.iam.servicecontainer.app.infrastructure.webapp.util.ErrorMessage;

public class UnknownServiceContainerException extends ServiceContainerException {
	public UnknownServiceContainerException(String message, Throwable throwable) {
		super(message, throwable);
	}

	public UnknownServiceContainerException(String message) {
		super(message);
	}

	@Override
	protected ErrorMessage.ErrorCaption getCaption() {
		return ErrorMessage.ErrorCaption.AUTHENTICATION_UNKNOWN_SERVICE_CONTAINER_ERROR;
	}

	@Override
	protected ErrorMessage.ErrorDescription getDescription() {
		return ErrorMessage.ErrorDescription.AUTHENTICATION_UNKNOWN_SERVICE_CONTAINER_ERROR;
	}
}
