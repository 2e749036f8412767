/*
 * Signals that a single sign-on ticket's validity has run out. It supplies the ticket-expired
 * caption and description that the base class shows on its error view.
 */
package com.taldezo.iam.servicecontainer.app.infrastructure.webapp.model;

import com.taldezo.iam.servicecontainer.app.infrastructure.webapp.util.ErrorMessage;

public class TicketExpiredException extends ServiceContainerException {
	public TicketExpiredException(String message, Throwable throwable) {
		super(message, throwable);
	}

	public TicketExpiredException(String message) {
		super(message);
	}

	@Override
	protected ErrorMessage.ErrorCaption getCaption() {
		return ErrorMessage.ErrorCaption.AUTHENTICATION_FAILED_TICKET_EXPIRED;
	}

	@Override
	protected ErrorMessage.ErrorDescription getDescription() {
		return ErrorMessage.ErrorDescription.AUTHENTICATION_FAILED_TICKET_EXPIRED;
	}
}
