/*
 * Signals that a single sign-on ticket was presented after it had already been accepted once. It
 * supplies the matching caption and description for the error view that the base class builds.
 */
package com.taldezo.iam.servicecontainer.app.infrastructure.webapp.model;

import com.taldezo.iam.servicecontainer.app.infrastructure.webapp.util.ErrorMessage;

public class TicketAlreadyUsedException extends ServiceContainerException {
	public TicketAlreadyUsedException(String message, Throwable throwable) {
		super(message, throwable);
	}

	public TicketAlreadyUsedException(String message) {
		super(message);
	}

	@Override
	protected ErrorMessage.ErrorCaption getCaption() {
		return ErrorMessage.ErrorCaption.AUTHENTICATION_FAILED_TICKET_ALREADY_USED;
	}

	@Override
	protected ErrorMessage.ErrorDescription getDescription() {
		return ErrorMessage.ErrorDescription.AUTHENTICATION_FAILED_TICKET_ALREADY_USED;
	}
}
